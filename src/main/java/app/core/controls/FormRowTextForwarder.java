/*
 * Adapts a text listener to a value change listener by passing each new text value on unchanged.
 */
package app.core.controls;

import app.core.ui.TextListener;

class FormRowTextForwarder implements TextListener {
   final FormRow outer;
   private final ValueChangeListener listener;

   FormRowTextForwarder(FormRow outer, ValueChangeListener listener) {
      this.outer = outer;
      this.listener = listener;
   }

   @Override
   public void onValue(String value) {
      this.listener.onValueChanged(value);
   }
}
