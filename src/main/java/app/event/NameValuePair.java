/*
 * Mutable pair of two strings, a name and a value, both reassignable.
 */
package app.event;

public class NameValuePair {
    public String name;
    public String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
