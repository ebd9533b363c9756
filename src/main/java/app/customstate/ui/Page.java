package app.customstate.ui;

import app.state.StateNode;

/**
 * Receives the value picked in a ValuePicker.
 */
public interface Page {
    void onSelected(StateNode node);
}
