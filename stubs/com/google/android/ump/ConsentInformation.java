// Stand-in for Google User Messaging Platform (com.google.android.ump.ConsentInformation).
package com.google.android.ump;

public interface ConsentInformation {
    boolean isConsentFormAvailable();
}
