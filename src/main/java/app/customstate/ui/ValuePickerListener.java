package app.customstate.ui;

import app.state.StateNode;

/**
 * Receives the value picked in a ValuePicker.
 */
public interface ValuePickerListener {
    void onSelected(StateNode node);
}
