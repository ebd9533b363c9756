package app.settings;

import app.core.model4.ChoiceItem;

import javafx.scene.control.ListCell;

/**
 * Shows the item's label; an empty or null cell resets so that reused cells keep no stale text.
 */
class SettingsWindowChoiceItemCell extends ListCell<ChoiceItem> {
   final SettingsWindow window;

   SettingsWindowChoiceItemCell(SettingsWindow window) {
      this.window = window;
   }

   protected void updateItem(ChoiceItem item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         this.setText(item.getLabel());
         this.setStyle("-fx-background-color: #333333;");
      } else {
         this.setText(null);
         this.setStyle(null);
      }

   }
}
