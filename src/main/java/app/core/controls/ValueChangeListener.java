/*
 * A callback for a changed value; the handlers here pass path or text strings.
 */
package app.core.controls;

public interface ValueChangeListener {
   void onValueChanged(Object value);
}
