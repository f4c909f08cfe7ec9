/*
 * Immutable holder for a single boolean state set at construction.
 */
package app.event;

public class FlagState {
    public final boolean enabled;

    public FlagState(boolean enabled) {
        this.enabled = enabled;
    }
}
