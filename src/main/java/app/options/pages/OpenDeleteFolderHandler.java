/*
 * Opens the delete-folder dialog beside the main window and wires in a DeleteFolderListener, which
 * does the removal once the user confirms.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.folderdialog.DeleteFolderDialog;
import app.main.MainStage;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

public class OpenDeleteFolderHandler implements EventHandler<ActionEvent>{
    final PageEditorPanel panel;

    public OpenDeleteFolderHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void openRemoveFolderDialog(ActionEvent event) {
        double x0 = MainStage.instance.getX();
        double y0 = MainStage.instance.getY();
        // The dialog is 300 by 400 and is placed 330 right of and 138 below the main stage's
        // top-left corner, the same offset the move dialog uses.
        DeleteFolderDialog deleteDialog = new DeleteFolderDialog(300,400,
                new DeleteFolderListener(this));
        deleteDialog.setX(x0+330);
        deleteDialog.setY(y0+138);
        // JavaFX only accepts initOwner before a stage is shown, so the owner has to be set ahead
        // of show().
        deleteDialog.initOwner(MainStage.instance);
        deleteDialog.show();
    }

    @Override
    public void handle(ActionEvent event) {
        openRemoveFolderDialog(event);
    }
}
