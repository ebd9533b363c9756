/*
 * Supplies the layout combo box with cells. Each call builds a new LayoutCell tied to this
 * factory, and the frame also uses one call for the closed combo's button cell.
 */
package app.keypress.frame;

import app.core.model4.KeyboardLayout;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

class CellFactory implements Callback<ListView<KeyboardLayout>, ListCell<KeyboardLayout>> {
    final KeyPressActionFrame owner;

    CellFactory(KeyPressActionFrame owner) {
        this.owner = owner;
    }

    public ListCell<KeyboardLayout> createCell(ListView<KeyboardLayout> listView) {
        // The list view argument is not used, so the frame's call with null still returns a cell.
        return new LayoutCell(this);
    }

    @Override
    public ListCell<KeyboardLayout> call(ListView<KeyboardLayout> listView) {
        return createCell(listView);
    }
}
