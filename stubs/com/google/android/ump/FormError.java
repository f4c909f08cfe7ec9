// Stand-in for Google User Messaging Platform (com.google.android.ump.FormError).
package com.google.android.ump;

/** A consent form error: code and message. */
public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /** Error codes. */
    public static final class ErrorCode {
        public static final int INTERNAL_ERROR = 1;
    }
}
