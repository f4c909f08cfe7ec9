package app.event;

/**
 * Posted when the server ended this sign-in session (another device signed in, or HTTP 401).
 */
public class SessionKickedEvent {
}
