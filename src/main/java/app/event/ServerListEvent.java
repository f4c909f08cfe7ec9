package app.event;

/**
 * Posted when the start-up server connect finished, with or without success.
 */
public class ServerListEvent {
}
