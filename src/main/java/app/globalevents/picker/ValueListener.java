package app.globalevents.picker;

import app.event.EventNode;

/**
 * Receives the event picked in a ValueSelector.
 */
public interface ValueListener {
    void onSelected(EventNode node);
}
