/*
 * Draws premade control rows as PremadeTreeCell does, and also treats a filled row with a null
 * item as a blank spacer of at least 40px, which is how the buttons tree shows its trailing empty
 * item.
 */
package app.options;

import app.core.premade.PremadeControl;
import app.frames.Messages;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

class PremadeTreeCellWithSpacer extends TreeCell<PremadeControl> {

    /**
     * Creates a new instance.
     */
    PremadeTreeCellWithSpacer(PlugAndPlayPanel p) {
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
        super.updateItem(item, empty);
        setStyle("");
        if (empty) {
            setText("");
            setGraphic(null);
        } else {
            // A null item in a non-empty cell is the value-less TreeItem appended at the end of
            // the buttons list; a single space as text and a 40px minimum height keep it as
            // visible blank room.
            if (item == null) {
                setText(" ");
                setGraphic(null);
                setMinHeight(40);
                setStyle("-fx-background-color: transparent;-fx-text-fill: #ffffff; ");
            } else {
                // Cells are reused, so the minimum height goes back to 0 here; without this, a
                // cell that once showed the spacer would stay 40px tall for a normal control.
                setMinHeight(0);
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
