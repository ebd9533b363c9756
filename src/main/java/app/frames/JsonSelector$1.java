package app.frames;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * Hides the selector once focus goes from true to false.
 */
class JsonSelector$1 implements ChangeListener<Boolean> {
	final JsonSelector selector;

	JsonSelector$1(JsonSelector jsonSelector) {
		this.selector = jsonSelector;
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
		if (oldValue.booleanValue())
			this.selector.hideLater();
	}
}
