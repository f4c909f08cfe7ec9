package app.event;

/**
 * Posted when the AdMob SDK has finished initialising.
 */
public class InitEvent {
}
