package app.settings;

import javafx.scene.control.ListCell;

/**
 * Dark background only for filled cells; reused empty cells clear the text and the style.
 */
class SettingsWindowOptionListCell extends ListCell<String> {
   final SettingsWindow window;

   SettingsWindowOptionListCell(SettingsWindow window) {
      this.window = window;
   }

   protected void updateItem(String item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         this.setText(item);
         this.setStyle("-fx-background-color: #333333;");
      } else {
         this.setText(null);
         this.setStyle(null);
      }

   }
}
