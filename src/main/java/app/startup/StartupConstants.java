package app.startup;

/**
 * Holds constant values used by the startup component discovery.
 */
public abstract class StartupConstants {

  /** String resource id of the metadata value that marks startup components. */
  public static final int metadataKey = 2131951667;
}
