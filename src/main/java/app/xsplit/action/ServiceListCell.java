/*
 * Renders each service name string as text on the background color given at construction.
 */
package app.xsplit.action;

import javafx.scene.control.ListCell;

// service combo.
class ServiceListCell extends ListCell<String> {
    final StreamingAction outer;
    ServiceListCell(StreamingAction source, String color) {
        this.outer = source;
        this.color = color;
    }
    protected void updateServiceItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Only a non-empty cell with a non-null item gets text and color; otherwise both are
        // cleared, so a recycled cell shows nothing from its last item.
        if (!empty && null != item) {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");
        }
        else {
            setText(null);
            setStyle(null);
        }
    }    private final String color;

	@Override
	protected void updateItem(String item, boolean empty) {
		this.updateServiceItem(item, empty);
	}
}
