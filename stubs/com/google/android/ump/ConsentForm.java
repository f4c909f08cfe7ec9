// Stand-in for Google User Messaging Platform (com.google.android.ump.ConsentForm).
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /** formError is null when the form closes without an error. */
        void onConsentFormDismissed(FormError formError);
    }
}
