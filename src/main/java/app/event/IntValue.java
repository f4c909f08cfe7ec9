/*
 * Mutable holder wrapping one int that callers may reassign directly.
 */
package app.event;

public class IntValue {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }
}
