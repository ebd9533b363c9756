/*
 * A list cell that shows each item's text on the row's accent background. It clears both text and
 * style for empty or null slots, because list views reuse cells for other items.
 */
package app.core.controls;

import javafx.scene.control.ListCell;

class FormRowAccentCell extends ListCell {
   final FormRow outer;

   FormRowAccentCell(FormRow outer) {
      this.outer = outer;
   }

   @Override
   protected void updateItem(Object item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         this.setText(item.toString());
         this.setStyle("-fx-background-color: " + this.outer.accentColor + ";");
      } else {
         this.setText(null);
         this.setStyle(null);
      }

   }
}
