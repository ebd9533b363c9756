/*
 * A handler that always opens an existing file of any type, starting in the last used location
 * when it exists. A chosen path is first passed to the listener, then shown in the styled field
 * and stored as the next start folder through its parent. Finally the field is resized to fit.
 */
package app.core.controls;

import app.core.ui.StyledField;
import app.core.utilities.Pref;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

class FormRowFileChooseHandler implements EventHandler<ActionEvent> {
   final FormRow outer;
   private final ValueChangeListener listener;
   private final StyledField styledField;

   FormRowFileChooseHandler(FormRow outer, ValueChangeListener listener, StyledField styledField) {
      this.outer = outer;
      this.listener = listener;
      this.styledField = styledField;
   }

   public void onAction(ActionEvent event) {
      FileChooser chooser = new FileChooser();
      chooser.setTitle("Open file");
      chooser.getExtensionFilters().addAll(new ExtensionFilter[]{new ExtensionFilter("All files", new String[]{"*.*"})});
      String lastLocation = Pref.getInstance().getLastUsedFileIoLocation();
      if (!lastLocation.isEmpty() && (new File(lastLocation)).exists()) {
         chooser.setInitialDirectory(new File(lastLocation));
      }

      File selected = chooser.showOpenDialog(null);
      if (selected != null) {
         String absolutePath = selected.getAbsolutePath();
         // The listener hears the new path before the field text changes.
         this.listener.onValueChanged(absolutePath);
         this.styledField.getTextField().setText(absolutePath);
         if (selected.getParent() != null) {
            Pref.getInstance().setLastUsedFileIoLocation(selected.getParent());
         }

         // Resizing comes last, so it measures the new path text.
         this.styledField.fitWidth();
      }

   }

   @Override
   public void handle(ActionEvent event) {
      this.onAction(event);
   }
}
