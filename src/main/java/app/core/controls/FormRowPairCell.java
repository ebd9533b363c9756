/*
 * A list cell for choice lists on the accent background. A Pair whose value is a String shows that
 * value, any other item shows its toString, and empty or null slots clear text and style so reused
 * cells carry nothing over.
 */
package app.core.controls;

import javafx.scene.control.ListCell;
import javafx.util.Pair;

class FormRowPairCell extends ListCell {
   final FormRow outer;

   FormRowPairCell(FormRow outer) {
      this.outer = outer;
   }

   @Override
   protected void updateItem(Object item, boolean empty) {
      super.updateItem(item, empty);
      if (!empty && item != null) {
         if (item instanceof Pair) {
            Pair pair = (Pair)item;
            if (pair.getValue() instanceof String) {
               this.setText((String)pair.getValue());
            } else {
               this.setText(item.toString());
            }
         } else {
            this.setText(item.toString());
         }

         this.setStyle("-fx-background-color: " + this.outer.accentColor + ";");
      } else {
         this.setText(null);
         this.setStyle(null);
      }

   }
}
