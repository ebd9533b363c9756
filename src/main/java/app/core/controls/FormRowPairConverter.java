/*
 * A one-way converter that matches the pair cell: a Pair with a String value gives that value,
 * null gives an empty string, and other items give their toString.
 */
package app.core.controls;

import javafx.util.Pair;
import javafx.util.StringConverter;

class FormRowPairConverter extends StringConverter {
   final FormRow outer;

   FormRowPairConverter(FormRow outer) {
      this.outer = outer;
   }

   @Override
   public String toString(Object item) {
      if (item instanceof Pair) {
         Pair pair = (Pair)item;
         if (pair.getValue() instanceof String) {
            return (String)pair.getValue();
         }
      }

      return item == null ? "" : item.toString();
   }

   @Override
   public Object fromString(String text) {
      // Text is never turned back into an item, because every string converts to null.
      return null;
   }
}
