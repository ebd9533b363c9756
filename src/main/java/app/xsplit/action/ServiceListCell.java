package app.xsplit.action;

import javafx.scene.control.ListCell;

// service combo.
class ServiceListCell extends ListCell<String> {
    /**
     * Renders service names in the service combo on the alt background. Empty cells clear their
     * text and style.
     */
    final StreamingAction outer;
    ServiceListCell(StreamingAction source, String alt) {
        this.outer = source;
        this.color = alt;
    }
    protected void updateServiceItem(String item, boolean b) {
        super.updateItem(item, b);
        if (!b && null != item) {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");
        }
        else {
            setText(null);
            setStyle(null);
        }
    }    private final String color;

	@Override
	protected void updateItem(String item, boolean b) {
		this.updateServiceItem(item, b);
	}
}
