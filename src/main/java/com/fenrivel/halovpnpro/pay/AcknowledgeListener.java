/*
 * Handles the Play Billing reply to one acknowledge request and shares state with its
 * BillingClientLifecycle owner. On success, it records each purchase token once in
 * owner.processingTokens, logs analytics, passes the PayData to the handler for own or foreign
 * purchases, posts status 9 and saves the data. A retryable failure with fewer than three retries
 * schedules a RetryAcknowledge on the owner's main handler and returns without posting or saving
 * anything. Any other failure posts status 10 and saves the PayData.
 */
package com.fenrivel.halovpnpro.pay;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.fenrivel.halovpnpro.R;
import com.fenrivel.halovpnpro.SwanApplication;

import app.logging.Logger;

import paystate.PayData;

import app.util.VpnAnalytics;

public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

  public final BillingClientLifecycle owner;
  public final Purchase purchase;
  public final boolean fromUserFlow;
  public final String purchaseToken;
  public final boolean isOwn;
  /**
   * The number of retries already made for this purchase; it is compared against 3 and raised by
   * one in RetryAcknowledge.
   */
  public final int retryCount;

  public AcknowledgeListener(BillingClientLifecycle owner, Purchase purchase, boolean fromUserFlow, String purchaseToken, boolean isOwn, int retryCount) {
    this.owner = owner;
    this.purchase = purchase;
    this.fromUserFlow = fromUserFlow;
    this.purchaseToken = purchaseToken;
    this.isOwn = isOwn;
    this.retryCount = retryCount;
  }

  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    int code = billingResult.getResponseCode();
    String debugMessage = billingResult.getDebugMessage();
    String vpnAckResult = code + " " + debugMessage;

    Logger.log("BillingLifecycle", "acknowledgePurchase: " + code + " " + debugMessage);

    // The PayData is built before the branch so that both outcomes save data for the same
    // purchase.
    PayData payData = owner.toPayData(purchase);
    String mobLog, toast;
    int state;
    if (code == BillingClient.BillingResponseCode.OK) {
      payData.acknowledged = true;
      payData.ackState = 1;
      payData.fromUserAction = fromUserFlow;

      // Handle each purchase token at most once
      if (!owner.processingTokens.add(purchaseToken)) {
        if (SwanApplication.getInstance().isTestMode()) {
          Logger.log("BillingLifecycle",
              "[ACK_DEBUG] acknowledgeSuccess duplicate, skip purchaseToken=" +
              purchaseToken.substring(0, Math.min(20, purchaseToken.length())) + "...");
        }
        return;
      }

      if (SwanApplication.getInstance().isTestMode()) {
        Logger.log("BillingLifecycle",
            "[ACK_DEBUG] acknowledgeSuccess, fromUserFlow=" + fromUserFlow +
            " isOwn=" + isOwn + " -> payData.fromUserAction=" + payData.fromUserAction);
      }
      mobLog = purchase.getProducts() + "确认购买成功";
      VpnAnalytics.logAckSuccess(payData.productId);
      toast = "";
      // 9 is the status posted on success and 10 the status posted on a final failure.
      state = 9;
      // isOwn chooses whether afterPurchaseHandle or afterForeignPurchaseHandle handles the purchase.
      if (isOwn) {
        owner.afterPurchaseHandle(payData);
      } else {
        owner.afterForeignPurchaseHandle(payData);
      }
    } else {
      // Retry up to 3 times with exponential backoff
      if (retryCount < 3 && BillingClientLifecycle.isRetryableCode(code)) {
        // The delay doubles from 2 seconds: retryCount 0 waits 2000ms, 1 waits 4000ms and 2 waits
        // 8000ms. At 3 the retries stop and the failure is reported.
        long delayMs = (long) Math.pow(2, retryCount) * 2000;
        Logger.log("BillingLifecycle", "acknowledgePurchase: 超时/网络错误，" + (delayMs / 1000) + "s 后重试 (" + (retryCount + 1) + "/3)");
        // Returning here means only the final attempt posts a status and saves the PayData.
        owner.mainHandler.postDelayed(new RetryAcknowledge(this), delayMs);
        return;
      }
      toast = owner.application.getString(R.string.pay_purchase_failed) + " " + debugMessage;
      mobLog = purchase.getProducts() + "确认购买失败 " + debugMessage;
      VpnAnalytics.logAckFailure(payData.productId, vpnAckResult);
      state = 10;
    }
    owner.postDetailedStatus(state, toast, mobLog);
    owner.saveLocalPayData(payData);
  }
}
