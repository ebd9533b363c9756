/*
 * A tag bar listener for folder fields: typed text is forwarded to the value listener, and
 * selecting the tag opens a folder chooser that starts in the construction path if it exists. A
 * chosen folder's absolute path goes into the tag bar and then to the listener, and its parent is
 * saved as the last folder path. Cancelling changes nothing.
 */
package app.core.controls;

import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.utilities.Pref;
import app.frames.Messages;

import java.io.File;

import javafx.stage.DirectoryChooser;

class FormRowFolderTagListener implements TagBarListener {
   final FormRow outer;
   private final ValueChangeListener listener;
   private final String path;

   FormRowFolderTagListener(FormRow outer, ValueChangeListener listener, String path) {
      this.outer = outer;
      this.listener = listener;
      this.path = path;
   }

   @Override
   public void onTextChanged(String text) {
      this.listener.onValueChanged(text);
   }

   @Override
   public void onTagSelected(TagBar tagBar) {
      DirectoryChooser chooser = new DirectoryChooser();
      File initialDirectory = new File(this.path);
      if (initialDirectory.exists()) {
         chooser.setInitialDirectory(initialDirectory);
      }

      chooser.setTitle(Messages.getMessage("AddOpenFolderAction.open_folder_directory_title"));
      File selected = chooser.showDialog(null);
      if (selected != null) {
         tagBar.setText(selected.getAbsolutePath());
         this.listener.onValueChanged(selected.getAbsolutePath());
         if (selected.getParent() != null) {
            Pref.getInstance().setLastFolderPath(selected.getParent());
         }
      }

   }
}
