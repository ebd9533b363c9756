/*
 * Copies the selected service name unchanged into the StreamingEvent, where toJson saves it under
 * "kB" and getName2 shows it.
 */
package app.xsplit.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StreamTypeHandler implements EventHandler<ActionEvent> {

    final StreamingEvent parent;

    StreamTypeHandler(StreamingEvent event) {

        this.parent = event;

    }

    @Override
    public void handle(ActionEvent event) {
        this.onTypeChanged(event);
    }

    public void onTypeChanged(ActionEvent event) {
        parent.setStreamType(parent.typeCombo.getValue());
    }
}
