/*
 * Mutable holder wrapping one string that callers may reassign directly.
 */
package app.event;

public class StringValue {
    public String value;

    public StringValue(String value) {
        this.value = value;
    }
}
