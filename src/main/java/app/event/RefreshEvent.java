package app.event;

/**
 * Asks the server list screen to rebuild its list.
 */
public class RefreshEvent {
}
