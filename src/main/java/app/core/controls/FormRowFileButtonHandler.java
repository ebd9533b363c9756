/*
 * A button handler that lets the user pick a file and writes its absolute path into an options
 * field. The chooser filters by the given extensions or shows all files, and it starts in the last
 * used file location when that folder still exists. After a pick, the file's parent folder is
 * stored as the next start location.
 */
package app.core.controls;

import app.core.ui.OptionsField;
import app.core.utilities.Pref;

import java.io.File;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

class FormRowFileButtonHandler implements EventHandler<ActionEvent> {
   final FormRow outer;
   private final ArrayList extensions;
   private final int mode;
   private final OptionsField optionsField;

   FormRowFileButtonHandler(FormRow outer, ArrayList extensions, int mode, OptionsField optionsField) {
      this.outer = outer;
      this.extensions = extensions;
      this.mode = mode;
      this.optionsField = optionsField;
   }

   public void onAction(ActionEvent event) {
      FileChooser chooser = new FileChooser();
      chooser.setTitle("Open file");
      // A null extension list means no restriction; otherwise all extensions share one filter
      // named Files.
      if (this.extensions == null) {
         chooser.getExtensionFilters().addAll(new ExtensionFilter[]{new ExtensionFilter("All files", new String[]{"*.*"})});
      } else {
         chooser.getExtensionFilters().addAll(new ExtensionFilter[]{new ExtensionFilter("Files", this.extensions)});
      }

      String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();
      if (!lastLocation.isEmpty()) {
         File initialDirectory = new File(lastLocation);
         if (initialDirectory.exists()) {
            chooser.setInitialDirectory(initialDirectory);
         }
      }

      File selected;
      // Mode 1 opens an existing file, every other mode picks a file to save
      switch(this.mode) {
      case 1:
         selected = chooser.showOpenDialog(null);
         break;
      default:
         selected = chooser.showSaveDialog(null);
      }

      // Cancelling gives null and leaves both the field and the stored location unchanged. A file
      // with no parent folder updates only the field.
      if (selected != null) {
         this.optionsField.setText(selected.getAbsolutePath());
         if (selected.getParent() != null) {
            Pref.getInstance().setLastUsedFileIoLocation(selected.getParent());
         }
      }

   }

   @Override
   public void handle(ActionEvent event) {
      this.onAction(event);
   }
}
