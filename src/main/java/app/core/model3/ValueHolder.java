/*
 * Wraps one int set at construction and read through getValue.
 */
package app.core.model3;

public class ValueHolder {
	int value = 0;

	public ValueHolder(int value) {
		this.value = value;
	}
	
	public int getValue() {		
		return value;
	}
}
