/*
 * Receives the value string reported by TagTextEditor's tag and chip listeners.
 */
package app.core.ui;

public interface TextListener {
	
	void onValue(String value);
	
}
