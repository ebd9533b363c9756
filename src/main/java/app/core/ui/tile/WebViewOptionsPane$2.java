package app.core.ui.tile;

import app.core.controls.AppPaths;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.io.File;
import java.util.Date;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Save-snapshot action. It picks a PNG path first and takes the snapshot only when one is chosen.
 */
class WebViewOptionsPane$2 implements EventHandler<ActionEvent> {
    final WebViewOptionsPane owner;

    WebViewOptionsPane$2(WebViewOptionsPane owner) {
        this.owner = owner;
    }

    public void onAction(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(Messages.getMessage("Snapshot.title_dialog_file_chooser"));
        fileChooser.getExtensionFilters().addAll(new ExtensionFilter[]{new ExtensionFilter(Messages.getMessage("Snapshot.file_snapshot_title"), new String[]{"*.png"})});
        // The suggested name is the current epoch milliseconds plus .png, for example
        // 1700000000000.png.
        fileChooser.setInitialFileName(new Date().getTime() + ".png");
        File file = new File(AppPaths.getButtonsFolder());
        // The buttons folder becomes the start directory only if it exists.
        if (file.exists()) {
            fileChooser.setInitialDirectory(file);
        }
        File file2 = fileChooser.showSaveDialog(owner.stage);
        // Null means the chooser was cancelled, so nothing happens.
        if (file2 == null) {
            return;
        }
        ThreadUtils.runOnSceneReady(owner.stage.getScene(), new WebViewOptionsPane$2$1(this, file2));
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
