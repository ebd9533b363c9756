/*
 * A button handler that picks a folder and writes its absolute path into an options field. The
 * chooser starts in the path given at construction when that folder exists, not in a stored
 * location, and its title comes from the message bundle.
 */
package app.core.controls;

import app.core.ui.OptionsField;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.DirectoryChooser;

class FormRowFolderButtonHandler implements EventHandler<ActionEvent> {
   final FormRow outer;
   private final String path;
   private final OptionsField optionsField;

   FormRowFolderButtonHandler(FormRow outer, String path, OptionsField optionsField) {
      this.outer = outer;
      this.path = path;
      this.optionsField = optionsField;
   }

   public void onAction(ActionEvent event) {
      DirectoryChooser chooser = new DirectoryChooser();
      // The path must not be null, since new File throws on null; a path that does not exist
      // leaves the default start folder.
      File initialDirectory = new File(this.path);
      if (initialDirectory.exists()) {
         chooser.setInitialDirectory(initialDirectory);
      }

      chooser.setTitle(Messages.getMessage("AddOpenFolderAction.open_folder_directory_title"));
      File selected = chooser.showDialog(null);
      if (selected != null) {
         this.optionsField.setText(selected.getAbsolutePath());
         // The parent of the chosen folder, not the folder itself, is saved as the last folder
         // path.
         if (selected.getParent() != null) {
            Pref.getInstance().setLastFolderPath(selected.getParent());
         }
      }

   }

   @Override
   public void handle(ActionEvent event) {
      this.onAction(event);
   }
}
