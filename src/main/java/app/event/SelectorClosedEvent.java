package app.event;

/**
 * Posted when the per-app VPN selector closes, so settings refresh its app preview.
 */
public class SelectorClosedEvent {
}
