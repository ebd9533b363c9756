/*
 * Collects the settings for a PromptField through chained setters, each of which stores one value
 * and returns the builder. build then passes the builder itself to the PromptField constructor,
 * which copies these package-private fields directly. The defaults mirror those in PromptField,
 * and each new builder starts with its own empty item list.
 */
package app.settings;

import app.core.model4.ChoiceItem;

import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

public class PromptFieldBuilder {
    ControlType type = ControlType.TYPE_TEXTFIELD;
    String label = "";
    String placeholder = "";
    String title = "Request";
    String color = "#aaaaaa";
    boolean enabled = true;
    Object value = "";
    Object originalValue = "";
    Consumer<Object> onAccept;
    Consumer<Integer> onError;
    Function<Object, Integer> validator;
    ArrayList<Object> items = new ArrayList<>();
    EventHandler<ActionEvent> action = event -> {
        // do nothing
    };
    /**
     * No setter in this builder changes this, so fields built here start active.
     */
    boolean active = true;

    public PromptFieldBuilder setType(ControlType type) {
        this.type = type;
        return this;
    }

    public PromptFieldBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public PromptFieldBuilder setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /**
     * Sets both the current and the baseline value, so a freshly built field starts with no
     * pending change.
     */
    public PromptFieldBuilder setValue(Object value) {
        this.originalValue = value;
        this.value = value;
        return this;
    }

    public PromptFieldBuilder setOnAccept(Consumer<Object> onAccept) {
        this.onAccept = onAccept;
        return this;
    }

    public PromptFieldBuilder setValidator(Function<Object, Integer> validator) {
        this.validator = validator;
        return this;
    }

    public PromptFieldBuilder setOnError(Consumer<Integer> onError) {
        this.onError = onError;
        return this;
    }

    @SuppressWarnings("unchecked")
    public PromptFieldBuilder setItems(ArrayList<String> items) {
        // The double cast reuses the caller's list object as a list of Object without copying it,
        // so later changes to that list show through the built field.
        this.items = (ArrayList<Object>) (ArrayList<?>) items;
        return this;
    }

    @SuppressWarnings("unchecked")
    public PromptFieldBuilder setChoiceItems(ArrayList<ChoiceItem> items) {
        // Same unchecked reuse of the caller's list as setItems, for a list of ChoiceItem.
        this.items = (ArrayList<Object>) (ArrayList<?>) items;
        return this;
    }

    public PromptFieldBuilder setColor(String color) {
        this.color = color;
        return this;
    }

    public PromptFieldBuilder setAction(EventHandler<ActionEvent> action) {
        this.action = action;
        return this;
    }

    public PromptFieldBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public PromptFieldBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public PromptField build() {
        return new PromptField(this);
    }
}
