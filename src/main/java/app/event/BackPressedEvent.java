package app.event;

/**
 * Posted by the report screen when it is left with back (the main screen reacts to it).
 */
public class BackPressedEvent {
}
