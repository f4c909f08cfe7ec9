/*
 * Callbacks that receive a BillingStatus when a subscription is updated, restored, canceled or
 * expired.
 */
package app.billing;

import paystate.BillingStatus;

public interface PurchaseListener {
    void onPurchaseUpdated(BillingStatus subscription);
    void onPurchaseRestored(BillingStatus subscription);
    void onPurchaseCanceled(BillingStatus subscription);
    void onPurchaseExpired(BillingStatus subscription);
}
