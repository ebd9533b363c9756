/*
 * Handles a button click by opening the row's image in IconEditor, once an upgrade check allows
 * it. The row's value must name a png or jpg file in the icons folder. When editing finishes, the
 * editor's callback writes the result back into the same TouchObjectRow. The callback replaces the
 * row's layers, stores the saved file name in secondaryValue and refreshes the displayed image.
 */
package app.action.handlers;

import app.border.upgrade.IconEditorGraphicsUpgrade;
import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.iconedit.IconEditor;
import app.upgrades.UpgradeDialogs;
import app.util.ThreadUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.stage.Stage;

/**
 * Opens the given image in the {@link IconEditor}, when the value is an image
 */
class EditImageHandler implements EventHandler<ActionEvent> {

  final TouchObjectRow row;
  private final Button button;

  EditImageHandler(TouchObjectRow row, Button button) {
    this.row = row;
    this.button = button;
  }

  @Override
  public void handle(ActionEvent event) {
    // The value is cast to String, so a value of any other type throws here. The contains test
    // also accepts names such as "a.png.bak".
    String fileName = (String) row.value;
    if (fileName.contains(".png") || fileName.contains(".jpg")) {
      final Stage stage = ThreadUtils.getOwnerStage(button);
      // Only RESULT_SHOW continues; any other result ends the click silently.
      int upgrade = UpgradeDialogs.handleUpgrade(2,
        IconEditorGraphicsUpgrade.getPromoPage(),
        true, true);
      if (upgrade == UpgradeDialogs.RESULT_SHOW) {
        // edit the image file ...
        if (!new File(AppPaths.getIconsFolder() + File.separator + fileName).exists()) {
          // The error dialog is posted with runLater, to be shown on the JavaFX application
          // thread.
          Platform.runLater(() -> Dialogs.showError("You cannot edit this image. The referenced image does not exist."));
        } else {
          IconEditor iconEditorFrame = new IconEditor(
            AppPaths.getIconsFolder() + File.separator + fileName,
            stage,
            null,
            null,
            (file, items) -> {
              // The list is cleared before addAll, so the row holds exactly the editor's layers
              // afterwards.
              row.items.clear();
              row.items.addAll(items);
              // Only the bare file name is kept, not the full path.
              row.secondaryValue = new File(file).getAbsoluteFile().getName();
              row.refreshImage();
            });

          // The editor is seeded with the row's current layers before it is shown.
          iconEditorFrame.setLayers(row.items);
          iconEditorFrame.initOwner(stage);
          iconEditorFrame.show();
        }
      }
    }
  }

}
