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

/**
 * Handles one acknowledge response. It retries transient errors, then records success or final
 * failure.
 */
public class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

  public final BillingClientLifecycle owner;
  public final Purchase purchase;
  public final boolean fromUserFlow;
  public final String purchaseToken;
  public final boolean isOwn;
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

    // Built fresh on each response from the purchase.
    PayData payData = BillingClientLifecycle.toPayDataFor(owner, purchase);
    String mobLog, toast;
    int state;
    if (code == BillingClient.BillingResponseCode.OK) {
      payData.acknowledged = true;
      payData.ackState = 1;
      payData.fromUserAction = fromUserFlow;

      // Handle each purchase token at most once
      if (!BillingClientLifecycle.getProcessingTokens(owner).add(purchaseToken)) {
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
      state = 9;
      // isOwn chooses whether afterPurchaseFor or afterForeignPurchaseFor handles the purchase.
      if (isOwn) {
        BillingClientLifecycle.afterPurchaseFor(owner, payData);
      } else {
        BillingClientLifecycle.afterForeignPurchaseFor(owner, payData);
      }
    } else {
      // Retry up to 3 times with exponential backoff
      if (retryCount < 3 && BillingClientLifecycle.isRetryableCodeFor(code)) {
        long delayMs = (long) Math.pow(2, retryCount) * 2000;
        Logger.log("BillingLifecycle", "acknowledgePurchase: 超时/网络错误，" + (delayMs / 1000) + "s 后重试 (" + (retryCount + 1) + "/3)");
        BillingClientLifecycle.getMainHandler(owner).postDelayed(new RetryAcknowledge(this), delayMs);
        // Retries return early; only the final outcome is posted and saved.
        return;
      }
      toast = BillingClientLifecycle.getApplication(owner).getString(R.string.pay_purchase_failed) + " " + debugMessage;
      mobLog = purchase.getProducts() + "确认购买失败 " + debugMessage;
      VpnAnalytics.logAckFailure(payData.productId, vpnAckResult);
      state = 10;
    }
    BillingClientLifecycle.postDetailedStatusFor(owner, state, toast, mobLog);
    // Saved for success and final failure alike. Only success sets the acknowledged fields.
    BillingClientLifecycle.saveLocalPayDataFor(owner, payData);
  }
}
