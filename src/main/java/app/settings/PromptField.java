/*
 * Holds one input field's configuration and its edit state: the current value, the last accepted
 * value, and callbacks for validating and accepting it. The UI reads the getters to build a
 * control and writes edits with setValue. submit then runs the validator, and on success calls
 * onAccept and makes the current value the new baseline that reset and isModified compare against.
 */
package app.settings;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class PromptField {
    private ControlType type = ControlType.TYPE_TEXTFIELD;
    private String label = "";
    private String placeholder = "";
    private String title = "Request";
    private String color = "#aaaaaa";
    private boolean enabled = true;
    private boolean active = true;

    /**
     * Baseline for reset and isModified; it is replaced by the current value only on a successful
     * submit.
     */
    private Object originalValue = "";
    private Object value = "";

    private Consumer<Object> onAccept;
    private Consumer<Integer> onError;
    private Function<Object, Integer> validator;

    private EventHandler<ActionEvent> action = event -> {
        // do nothing
    };


    private ArrayList<Object> items;

    PromptField(PromptFieldBuilder builder) {
        this.type = builder.type;
        this.label = builder.label;
        this.originalValue = builder.value;
        this.value = builder.originalValue;
        this.onAccept = builder.onAccept;
        this.validator = builder.validator;
        this.onError = builder.onError;
        this.items = builder.items;
        this.color = builder.color;
        this.action = builder.action;
        this.title = builder.title;
        this.enabled = builder.enabled;
        this.placeholder = builder.placeholder;
        this.active = builder.active;
    }

    /**
     * A validator result of 0 accepts; any other number rejects and is passed to onError
     * unchanged. Example: a validator returning 2 makes this call onError(2), return false and
     * leave originalValue as it was. With no validator the result stays 0, so the value is always
     * accepted.
     */
    public boolean submit() {
        int result = 0;
        if (validator != null) {
            result = validator.apply(value);
        }

        if (result == 0) {
            if (onAccept != null) {
                onAccept.accept(value);
            }
            this.originalValue = value;
            return true;
        } else {
            if (onError != null) {
                onError.accept(result);
            }

            return false;
        }
    }

    public ControlType getType() {
        return type;
    }

    public Object getOriginalValue() {
        return originalValue;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    public String getColor() {
        return color;
    }

    public EventHandler<ActionEvent> getAction() {
        return action;
    }

    public void reset() {
        value = originalValue;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isModified() {
        // Compares with equals, so two distinct but equal objects count as unmodified.
        return !value.equals(originalValue);
    }

    public boolean isActive() {
        return active;
    }

    public void deactivate() {
        this.active = false;
    }
}
