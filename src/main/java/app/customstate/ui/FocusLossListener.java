package app.customstate.ui;

import javafx.beans.value.ObservableValue;

class FocusLossListener implements javafx.beans.value.ChangeListener<Boolean> {
    final MoveFolderDialog dialog;

    FocusLossListener(MoveFolderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void changed(ObservableValue<? extends Boolean> observable,
                        Boolean oldValue, Boolean newValue) {
        // Check if focus was lost (oldValue is true and newValue is false)
        if (oldValue) {
            dialog.closeLater();
        }
    }
}
