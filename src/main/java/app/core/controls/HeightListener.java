/*
 * A callback that reports a new height as a whole number.
 */
package app.core.controls;

public interface HeightListener {
   void onHeightChanged(int height);
}
