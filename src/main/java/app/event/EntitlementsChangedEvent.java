package app.event;

/**
 * Posted when the user's paid entitlements changed (sign-in state or a purchase), so screens redraw the tier.
 */
public class EntitlementsChangedEvent {
}
