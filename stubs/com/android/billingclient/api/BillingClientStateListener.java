// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClientStateListener).
package com.android.billingclient.api;

/** Told when the connection to the billing service is set up or lost. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
