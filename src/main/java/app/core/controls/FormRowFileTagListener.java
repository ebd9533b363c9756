/*
 * A tag bar listener for file fields: typed text goes straight to the value listener, and
 * selecting the tag opens a file chooser. The chooser uses the given extensions or all files,
 * starts in the last used file location if it exists, and opens or saves depending on mode. A
 * picked path is written into the tag bar and reported to the listener, and its parent folder is
 * stored as the next start location. Cancelling changes nothing.
 */
package app.core.controls;

import app.core.ui.TagBar;
import app.core.ui.TagBarListener;
import app.core.utilities.Pref;

import java.io.File;
import java.util.ArrayList;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

class FormRowFileTagListener implements TagBarListener {
   final FormRow outer;
   private final ValueChangeListener listener;
   private final ArrayList extensions;
   private final int mode;

   FormRowFileTagListener(FormRow outer, ValueChangeListener listener, ArrayList extensions, int mode) {
      this.outer = outer;
      this.listener = listener;
      this.extensions = extensions;
      this.mode = mode;
   }

   @Override
   public void onTextChanged(String text) {
      this.listener.onValueChanged(text);
   }

   @Override
   public void onTagSelected(TagBar tagBar) {
      FileChooser chooser = new FileChooser();
      chooser.setTitle("Open file");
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

      // The tag bar text is set before the listener is told, so both end up with the same absolute
      // path.
      if (selected != null) {
         tagBar.setText(selected.getAbsolutePath());
         this.listener.onValueChanged(selected.getAbsolutePath());
         if (selected.getParent() != null) {
            Pref.getInstance().setLastUsedFileIoLocation(selected.getParent());
         }
      }

   }
}
