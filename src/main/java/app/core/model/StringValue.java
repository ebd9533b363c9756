/*
 * Holds one string given to its constructor, which may be null.
 */
package app.core.model;

public class StringValue {
    private String value;

    public StringValue(String value) {
        this.value = value;
    }
}
