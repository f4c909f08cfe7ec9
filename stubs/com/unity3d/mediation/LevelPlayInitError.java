// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.LevelPlayInitError).
package com.unity3d.mediation;

/** Why an init failed. */
public class LevelPlayInitError {
    /**
     * Kept but not exposed; the SDK also offers getErrorCode.
     */
    private final int errorCode;
    private final String errorMessage;

    public LevelPlayInitError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ":" + errorMessage;
    }
}
