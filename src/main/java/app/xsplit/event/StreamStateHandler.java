/*
 * On each selection, maps the status combo's label back to a number through parseState and stores
 * it. Start gives 1; stop or any other label gives 2.
 */
package app.xsplit.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StreamStateHandler implements EventHandler<ActionEvent> {

    final StreamingEvent parent;

    StreamStateHandler(StreamingEvent event) {

        this.parent = event;

    }

    @Override
    public void handle(ActionEvent event) {
        this.onStateChanged(event);
    }

    public void onStateChanged(ActionEvent event) {
        parent.setStreamState(parent.parseState(parent.statusCombo.getValue()));
    }
}
