package app.core.model4;

/**
 * A named on/off condition stored for one button coordinate.
 */
public class Setting {

	private Coordinate store;
	private String value;
	private boolean enabled;

	public Coordinate getStore() {
		return store;
	}

	public void setStore(Coordinate store) {
		this.store = store;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
