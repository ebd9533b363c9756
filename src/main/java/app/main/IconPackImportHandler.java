/*
 * Starts an icon-pack import against the main stage and shows a success notice only when the
 * import returns a non-null result; a null result shows nothing.
 */
package app.main;

import app.core.dialogs.NotificationWindow;
import app.frames.Messages;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class IconPackImportHandler implements EventHandler<ActionEvent> {

    final MainStage stage;

    IconPackImportHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(ActionEvent t) {
        if (ThreadUtils.importIconPack(MainStage.instance) != null) {

            NotificationWindow.showInfo(MainStage.instance,
                    Messages.getMessage("SettingsStage.import_icon_pack_succesful"));
        }
    }
}
