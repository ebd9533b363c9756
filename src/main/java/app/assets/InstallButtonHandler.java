/*
 * Handles the install button of an asset card. Type 3 entries open the asset's details page in the
 * browser, with id and name concatenated into the query. Other entries ask for confirmation first
 * and then open the download dialog through the card.
 */
package app.assets;

import app.core.dialogs.Dialogs;
import app.frames.Messages;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class InstallButtonHandler implements EventHandler<ActionEvent> {
    final AssetItemView view;
    private final AssetData data;

    InstallButtonHandler(AssetItemView view, AssetData data) {
        this.view = view;
        this.data = data;
    }

    public void onAction(ActionEvent event) {
        if (data.getType() == 3)
            ThreadUtils.openUrl("https://www.vendor-site.example/assetsdb/assets-details.php?id=" + data.getAssetId() + "&name=" + data.getName() + "&type=plugin");
        else {
            // A declined confirmation does nothing. The numeric id is turned into a string for the
            // dialog.
            if (Dialogs.confirm(Messages.getMessage("AssetItemView.sure_to_download_this_asset")))
                view.showDownloadDialog(data.getFileUrl(), data.getName(), data.getFileSize(), ""+data.getAssetId());
        }
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
