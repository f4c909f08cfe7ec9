package paystate;

/**
 * One Play purchase as the billing code hands it on: posted on the EventBus when a purchase
 * grants VIP, kept locally by PaymentReporter and stored by AccountUtils.
 */
public class PayData {
    public String purchaseToken;
    public String productId;
    public String orderId;
    public int purchaseState;
    public int quantity;
    /** 1 once the purchase was acknowledged. */
    public int ackState;
    public long purchaseTime;
    /** Expiry in ms, or 0 when unknown. */
    public long expiresAt;
    public boolean autoRenewing;
    public boolean acknowledged;
    /** The purchase comes from an action of the user (a purchase or a restore). */
    public boolean fromUserAction;
    /** The purchase was found by a restore (a purchases query in link mode). */
    public boolean fromRestoreFlow;
}
