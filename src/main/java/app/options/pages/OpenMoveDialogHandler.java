/*
 * Opens the move-folder dialog for the panel's current page at a fixed offset from the main stage.
 * MoveDestinationListener then performs the move, reading the page through this handler's panel
 * field.
 */
package app.options.pages;

import app.options.PageEditorPanel;
import app.core.controls.AppPaths;
import app.core.folderdialog.MoveFolderDialog;
import app.frames.Messages;
import app.main.MainStage;
import app.core.dialogs.NotificationWindow;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

public class OpenMoveDialogHandler implements EventHandler<ActionEvent> {
    /**
     * Package-private so that MoveDestinationListener can reach the editor panel through its
     * owner.
     */
    final PageEditorPanel panel;

    public OpenMoveDialogHandler(PageEditorPanel panel) {
        this.panel = panel;
    }

    public void openMoveDialog(ActionEvent event) {
        // Any page whose path ends with the main file name is refused with an error, so the main
        // page cannot be moved from here.
        if(!panel.currentPage.getPath().endsWith(AppPaths.mainFileName)) {
            double x0 = MainStage.instance.getX();
            double y0 = MainStage.instance.getY();
            MoveFolderDialog moveDialog = new MoveFolderDialog(300, 400,
                    new MoveDestinationListener(this));
            moveDialog.setX(x0 + 330);
            moveDialog.setY(y0 + 138);
            moveDialog.initOwner(MainStage.instance);
            moveDialog.show();
        } else {
            NotificationWindow.showError(MainStage.instance,
                    Messages.getMessage("message.cannot_move_main_page"));
        }
    }

    @Override
    public void handle(ActionEvent event) {
        openMoveDialog(event);
    }
}
