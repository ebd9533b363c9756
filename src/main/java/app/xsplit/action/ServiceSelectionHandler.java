/*
 * Copies the service name selected in the combo straight into the action with setServiceName; no
 * mapping is done, so the stored text is exactly the combo entry.
 */
package app.xsplit.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ServiceSelectionHandler implements EventHandler<ActionEvent> {
    final StreamingAction outer;
    ServiceSelectionHandler(StreamingAction source) {
        this.outer = source;
    }
    public void onAction(ActionEvent event) {
    	outer.setServiceName(outer.serviceCombo.getValue());
    }

	@Override
	public void handle(ActionEvent event) {
		this.onAction(event);
	}
}
