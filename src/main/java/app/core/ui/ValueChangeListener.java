/*
 * Receives NumericSpinner changes as new and old values, each multiplied by scale.
 */
package app.core.ui;

public interface ValueChangeListener {
	
	public void onValueChanged(double newVal, double oldVal);

}
