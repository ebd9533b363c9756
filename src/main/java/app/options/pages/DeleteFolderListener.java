/*
 * Receives the outcome of the delete-folder dialog opened by OpenDeleteFolderHandler. Cancelling
 * does nothing, while a delete asks PageManager to remove the folder and reports the result to the
 * user on the main stage.
 */
package app.options.pages;

import app.core.dialogs.NotificationWindow;
import app.core.folderdialog.DeleteListener;
import app.core.pages.PageManager;
import app.frames.Messages;
import app.main.MainStage;

class DeleteFolderListener implements DeleteListener {
    final OpenDeleteFolderHandler owner;

    DeleteFolderListener(OpenDeleteFolderHandler owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDelete(String path) {
        boolean removed = PageManager.getInstance().removeFolder(path);
        // removeFolder reports its result as a boolean, and a false result is shown to the user as
        // an error notification rather than thrown.
        if(removed) {
            NotificationWindow.showInfo(MainStage.instance,
                    Messages.getMessage("msg.folder_is_removed"));
        } else {
            NotificationWindow.showError(MainStage.instance,
                    Messages.getMessage("msg.folder_isnot_removed_is_not_empty"));
        }
    }
}
