/*
 * Cell factory for the keyboard-layout combo box. Each request returns a new FlagListCell tied to
 * this factory, and the list view argument is ignored, so passing null also works.
 */
package app.keypress.frame;

import app.core.model4.KeyboardLayout;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

class FlagCellFactory implements Callback<ListView<KeyboardLayout>, ListCell<KeyboardLayout>> {
    final KeyPressActionFrame2 frame;

    FlagCellFactory(KeyPressActionFrame2 frame) {
        this.frame = frame;
    }

    public ListCell<KeyboardLayout> createCell(ListView<KeyboardLayout> keyboardLayoutListView) {
        return new FlagListCell(this);
    }

    @Override
    public ListCell<KeyboardLayout> call(ListView<KeyboardLayout> param) {
        return createCell(param);
    }
}
