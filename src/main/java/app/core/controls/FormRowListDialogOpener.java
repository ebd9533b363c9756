/*
 * A dropdown listener that, on click, asks the owning form row to open its list dialog with the
 * stored list and listener. The row's base and accent colors are read at click time.
 */
package app.core.controls;

import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;

import java.util.ArrayList;

class FormRowListDialogOpener implements DropdownListener {
   final FormRow outer;
   private final ArrayList list;
   private final ValueChangeListener listener;

   FormRowListDialogOpener(FormRow outer, ArrayList list, ValueChangeListener listener) {
      this.outer = outer;
      this.list = list;
      this.listener = listener;
   }

   @Override
   public void onClick(DropdownField field) {
      this.outer.openListDialog(field, this.list, this.listener, this.outer.baseColor, this.outer.accentColor);
   }
}
