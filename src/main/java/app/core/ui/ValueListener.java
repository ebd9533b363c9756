/*
 * Callback that receives the whole template string after each edit.
 */
package app.core.ui;

public interface ValueListener {
    void onValueChanged(String value);
}
