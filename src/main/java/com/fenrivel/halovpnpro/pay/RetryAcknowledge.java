/*
 * A delayed retry step that calls the owner's acknowledgeWithRetry again with the same purchase
 * and flags and the retry count plus one.
 */
package com.fenrivel.halovpnpro.pay;

public class RetryAcknowledge implements Runnable {

  public final AcknowledgeListener listener;

  public RetryAcknowledge(AcknowledgeListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    listener.owner.acknowledgeWithRetry(
        listener.purchase, listener.retryCount + 1, listener.fromUserFlow, listener.isOwn);
  }
}
