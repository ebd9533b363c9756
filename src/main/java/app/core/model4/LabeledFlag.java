package app.core.model4;

/**
 * A label with an on/off flag, e.g. an upgrade id and whether the device owns it.
 */
public class LabeledFlag {

	private String label;
	private boolean enabled;

	public LabeledFlag(String label, boolean enabled) {
		this.label = label;
		this.enabled = enabled;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
