// Stand-in for Google User Messaging Platform (com.google.android.ump.UserMessagingPlatform): consent forms.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent entry point. No consent info update is ever requested here, so no form is available
 * unless a test sets the stand-in switch; a form that loads shows nothing and is dismissed.
 */
public class UserMessagingPlatform {
    /** Stand-in switch: true = a consent form is available (the user is in a consent region). */
    public static volatile boolean formAvailable = false;

    private static final ConsentInformation CONSENT_INFORMATION = () -> formAvailable;

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /** Reports the loaded form, or a failure when none is available, on the main looper. */
    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        post(() -> {
            if (formAvailable) {
                success.onConsentFormLoadSuccess(UserMessagingPlatform::dismiss);
            } else {
                failure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INTERNAL_ERROR, "No available form can be built."));
            }
        });
    }

    private static void dismiss(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        post(() -> {
            if (listener != null) {
                listener.onConsentFormDismissed(null);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
