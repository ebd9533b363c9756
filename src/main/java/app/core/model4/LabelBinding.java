/*
 * Both references are set once in the constructor and exposed only through getters; the paired
 * control is a ToggleSwitch held in the device field.
 */
package app.core.model4;

import app.core.ui.ToggleSwitch;
import javafx.scene.control.Label;

/**
 * Pairs a label with its associated control.
 *
 */
public class LabelBinding {

	private Label label = null;
	private ToggleSwitch device = null;

	public LabelBinding(Label label, ToggleSwitch device) {
		super();
		this.label = label;
		this.device = device;
	}

	public Label getLabel() {
		return label;
	}

	public ToggleSwitch getDevice() {
		return device;
	}
	
}
