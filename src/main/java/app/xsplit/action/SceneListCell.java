/*
 * Renders XSplitScene entries by their getName() text, not by toString, on the background color
 * given at construction.
 */
package app.xsplit.action;

import app.xsplit.XSplitScene;

import javafx.scene.control.ListCell;

class SceneListCell extends ListCell<XSplitScene> {
    final SourceVisibilityAction outer;
    SceneListCell(SourceVisibilityAction source, String color) {
        this.outer = source;
        this.color = color;
    }
    protected void updateSceneItem(XSplitScene item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null cells clear text and style, since ListView reuses cells and one would
        // otherwise keep an old scene's name and color.
        if (!empty && null != item) {
            setText(item.getName());
            setStyle("-fx-background-color: " + color + ";");
        }
        else {
            setText(null);
            setStyle(null);
        }
    }    private final String color;

	@Override
	protected void updateItem(XSplitScene item, boolean empty) {
		this.updateSceneItem(item, empty);
	}
}
