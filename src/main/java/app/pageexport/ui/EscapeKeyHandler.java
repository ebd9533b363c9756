/*
 * Closes the export dialog when Escape is pressed, and consumes every key event it receives,
 * whether Escape or not.
 */
package app.pageexport.ui;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler implements EventHandler<KeyEvent> {
    final PageExportDialog dialog;

    EscapeKeyHandler(PageExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(KeyEvent ke) {
        if (ke.getCode() == KeyCode.ESCAPE) {
            dialog.hide();
        }
        ke.consume();
    }
}
