/*
 * Handles the "add folder" menu action for the global states tab. It goes on only when the upgrade
 * check returns RESULT_SHOW. It then asks for a name in an undecorated dialog of fixed width and
 * creates that folder under the tab's current path. It reaches the tab through its menu handler
 * (owner.owner): currentPath picks the parent folder, and reloadItems refreshes the table once the
 * new folder has been saved. A name that already exists in that path produces an error
 * notification and changes nothing.
 */
package app.folders.menu;

import app.core.dialogs.NotificationWindow;
import app.frames.Messages;
import app.main.MainStage;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;
import app.util.ImageCache;
import app.util.ThreadUtils;

import java.awt.Point;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TextInputDialog;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

class GlobalStatesTabAddFolderHandler
implements EventHandler<ActionEvent> {
    final GlobalStatesTabAddMenuHandler owner;

    GlobalStatesTabAddFolderHandler(GlobalStatesTabAddMenuHandler menuHandler) {
        this.owner = menuHandler;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        // The upgrade check runs first, every time. For any result other than RESULT_SHOW, no
        // dialog appears and nothing is created.
        if (UpgradeDialogs.handleUpgrade(2, ProUpgrade.createPromoPage(ProUpgrade.getProductIdC()).withMessage(Messages.getMessage("ProUpgrade.msg_global_states_needs_pro")), true, false) == UpgradeDialogs.RESULT_SHOW) {
            TextInputDialog dialog = new TextInputDialog("");
            dialog.initStyle(StageStyle.UNDECORATED);
            dialog.setContentText(Messages.getMessage("Generic_create_folder_content"));
            dialog.setHeaderText(Messages.getMessage("Generic_create_folder_title"));
            dialog.getDialogPane().getStylesheets().add("dialogs.css");
            // Setting preferred, minimum and maximum width to the same 500 pins the dialog pane at
            // that width.
            dialog.getDialogPane().setPrefWidth(500.0);
            dialog.getDialogPane().setMinWidth(500.0);
            dialog.getDialogPane().setMaxWidth(500.0);
            // The dialog's window is a Stage, so the cast works and lets the code set the window
            // icon and its position.
            Stage stage = (Stage)dialog.getDialogPane().getScene().getWindow();
            stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
            // The window is placed at the point ThreadUtils.centerPoint returns for the main stage
            // and these dimensions, before it is shown.
            Point point = ThreadUtils.centerPoint(MainStage.instance, 500.0, 200.0);
            stage.setX(point.x);
            stage.setY(point.y);
            // showAndWait blocks until the dialog closes. On cancel the Optional is empty, so the
            // lambda below never runs.
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(name -> {
                // The name is normalized before the duplicate check, so the check and addFolder
                // both use the same string.
                name = ThreadUtils.normalizeName(name);
                if (ValueManager.getInstance().hasFolder(this.owner.owner.currentPath, name)) {
                    NotificationWindow.showError(MainStage.instance, Messages.getMessage("general.msg_folder_already_exists"));
                    return;
                }
                ValueManager.getInstance().addFolder(this.owner.owner.currentPath, name);
                // The folder is saved before the reload, so the table is rebuilt from the stored
                // state.
                ValueManager.getInstance().save();
                this.owner.owner.reloadItems();
            });
        }
    }
}
