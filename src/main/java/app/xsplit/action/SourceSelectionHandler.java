/*
 * Copies the id and name of the chosen source into the action, then refreshes the link.
 */
package app.xsplit.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SourceSelectionHandler implements EventHandler<ActionEvent> {
    final SourceVisibilityAction outer;
    SourceSelectionHandler(SourceVisibilityAction source) {
        this.outer = source;
    }
    public void onAction(ActionEvent event) {
        // With nothing selected the value is null, and both fields are reset to empty strings
        // instead of keeping the previous source's id and name.
        if (outer.sourceItemCombo.getValue() != null) {
            outer.setSourceId(outer.sourceItemCombo.getValue().getId());
            outer.setSourceName(outer.sourceItemCombo.getValue().getName());
        }
        else {
            outer.setSourceId("");
            outer.setSourceName("");
        }
        outer.updateLink(outer.link);
    }

	@Override
	public void handle(ActionEvent event) {
		this.onAction(event);
	}
}
