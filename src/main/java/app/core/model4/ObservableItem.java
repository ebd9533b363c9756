package app.core.model4;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * A named entry (e.g. an action category) with an observable enabled flag for check box lists.
 */
public class ObservableItem {

	private String name;
	private BooleanProperty enabled = new SimpleBooleanProperty();

	public ObservableItem(String name, boolean enabled) {
		this.name = name;
		this.enabled.set(enabled);
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean enabled) {
		this.enabled.set(enabled);
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	@Override
	public String toString() {
		return name;
	}
}
