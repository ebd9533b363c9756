/*
 * Wraps a nullable Boolean that is posted on the event bus.
 */
package app.core.model;

public class BooleanValue {
    private Boolean value = null;

    public BooleanValue(Boolean value) {
        this.value = value;
    }
}
