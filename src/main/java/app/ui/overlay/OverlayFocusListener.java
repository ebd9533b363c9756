/*
 * Focus listener for an overlay. When the overlay goes from focused to unfocused while its
 * dismissable flag is set, it unregisters the overlay from the event bus and closes it.
 */
package app.ui.overlay;

import app.util.EventBusHolder;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class OverlayFocusListener implements ChangeListener<Boolean> {

	final OverlayStage overlay;

	OverlayFocusListener(OverlayStage overlay) {
		this.overlay = overlay;
	}

	// Closes the overlay when it loses focus while dismissable
	public void onDismissChanged(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
		if (oldValue && this.overlay.dismissable.get()) {
			// Unregistering before the close stops the closed overlay from still receiving bus
			// events.
			EventBusHolder.getBus().unregister(this.overlay);
			this.overlay.close();
		}
	}

	@Override
	public void changed(ObservableValue<? extends Boolean> observableValue, Boolean oldValue, Boolean newValue) {
		onDismissChanged(observableValue, oldValue, newValue);
	}
}
