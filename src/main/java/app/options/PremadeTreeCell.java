/*
 * Draws one premade control row in a tree: empty cells stay blank, folders get a dark background
 * and icon, the "no premade controls" placeholder becomes a wrapped grey label, and other controls
 * get a white icon.
 */
package app.options;

import app.core.premade.PremadeControl;
import app.frames.Messages;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

class PremadeTreeCell extends TreeCell<PremadeControl> {

    /**
     * Creates a new instance.
     */
    PremadeTreeCell(PlugAndPlayPanel p) {
        super();
        panel = p;
    }

    /**
     * Renders the cell by setting the data.
     *
     * @param item The new item.
     * @param empty The new empty value.
     */
    public void renderCell(PremadeControl item, boolean empty) {
        // The superclass call keeps the cell's item and empty state in step with the tree before
        // anything is drawn.
        super.updateItem(item, empty);
        // Cells are reused for different rows, so the old style is cleared before a branch sets a
        // new one.
        setStyle("");
        if (empty) {
            setText("");
            setGraphic(null);
        } else {
            setText(item.getName());
            if (item.isFolder()) {
                setGraphic(item.createIcon("#333333"));
                this.setStyle("-fx-background-color: #3e3e3e;-fx-text-fill: #ffffff; ");
            } else if (item.getName().equalsIgnoreCase(Messages.getMessage("PlugAndPlay.lbl_no_premade_controls_available"))) {
                Label label = new Label(item.getName());
                label.setWrapText(true);
                label.setStyle("-fx-pref-height:80px; -fx-text-fill:#bbbbbb; -fx-pref-width:200px;");
                setGraphic(label);
                setText("");
            } else {
                setGraphic(item.createIcon("white"));
                setStyle("-fx-background-color: transparent;-fx-text-fill: #aaaaaa; ");
            }
        }
    }

    @Override
    public void updateItem(PremadeControl item, boolean empty) {
        renderCell(item, empty);
    }

    /**
     * The owning panel.
     */
    final PlugAndPlayPanel panel;
}
