/*
 * Immutable holder for a single boolean flag set at construction.
 */
package app.event;

public class FlagOption {
    public final boolean enabled;

    public FlagOption(boolean enabled) {
        this.enabled = enabled;
    }
}
