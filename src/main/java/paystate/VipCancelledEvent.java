package paystate;

/**
 * Posted on the EventBus when the purchases query finds no active subscription and VIP is
 * cleared.
 */
public class VipCancelledEvent {
}
