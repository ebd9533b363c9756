/*
 * Renders SceneSource entries by getName() on the background color given at construction.
 */
package app.xsplit.action;

import app.xsplit.SceneSource;

import javafx.scene.control.ListCell;

class SourceListCell extends ListCell<SceneSource> {
    final SourceVisibilityAction outer;
    SourceListCell(SourceVisibilityAction source, String color) {
        this.outer = source;
        this.color = color;
    }
    /**
     * Calls super.updateItem first so ListCell's own item and empty state are set before the text;
     * empty or null items clear text and style so a recycled cell shows no stale source.
     */
    protected void updateSourceItem(SceneSource item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && null != item) {
            setText(item.getName());
            setStyle("-fx-background-color: " + color + ";");
        }
        else {
            setText(null);
            setStyle(null);
        }
    }
    private final String color;

	@Override
	protected void updateItem(SceneSource item, boolean empty) {
		this.updateSourceItem(item, empty);
	}
}
