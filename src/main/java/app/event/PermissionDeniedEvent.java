package app.event;

/**
 * Posted when the user refused the VPN permission.
 */
public class PermissionDeniedEvent {
}
