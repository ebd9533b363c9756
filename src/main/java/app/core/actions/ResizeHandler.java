/*
 * Resizes the panel when its right edge is dragged. Moving within 4 px of that edge sets an
 * east-resize cursor, and a press records the current width. Each drag while that cursor is set
 * adds the horizontal screen movement to the width, clamped to between 250 and 600. A release
 * saves the width for the panel's slot and tells the listener, even if no drag occurred.
 */
package app.core.actions;

import app.core.utilities.Pref;
import app.util.MathUtils;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;

/**
 * Manages resizing the ActionPanel.
 *
 */
class ResizeHandler implements EventHandler<MouseEvent> {

	private Cursor cursor = Cursor.DEFAULT;
	private double startWidth = 0.0;
	private double lastX = 0.0;
	private double deltaX = 0.0;
	final ActionPanel panel;

	ResizeHandler(ActionPanel p) {
		this.panel = p;
	}

	public void handleMouse(MouseEvent event) {
		EventType<? extends MouseEvent> eventType = event.getEventType();

		double localX = event.getSceneX() - panel.localToScene(panel.getBoundsInLocal()).getMinX();
		double clientWidth = panel.getWidth();


		// Updated on every event, so a drag's delta is measured from the previous event of any
		// type. For example, lastX 100 and screenX 112 give deltaX 12.
		deltaX = -(lastX - event.getScreenX());
		lastX = event.getScreenX();

		if (MouseEvent.MOUSE_MOVED.equals(eventType)) {
			if (localX > (clientWidth - 4)) {
				cursor = Cursor.E_RESIZE;
			} else {
				cursor = Cursor.DEFAULT;
			}
			panel.setCursor(cursor);
		} else if (MouseEvent.MOUSE_EXITED.equals(eventType) || MouseEvent.MOUSE_EXITED_TARGET.equals(eventType)) {
			panel.setCursor(Cursor.DEFAULT);
		} else if (MouseEvent.MOUSE_PRESSED.equals(eventType)) {
			startWidth = panel.getWidth();
		} else if (MouseEvent.MOUSE_DRAGGED.equals(eventType)) {
			if (!Cursor.DEFAULT.equals(cursor) && cursor.equals(Cursor.E_RESIZE)) {
				resize();
			}
		} else if (MouseEvent.MOUSE_RELEASED.equals(eventType)) {
			// Manually persist new panel width
			Pref.getInstance().setCatListWidth(panel.slot, (int) startWidth);
			if (panel.listener != null) panel.listener.onWidthChanged((int) startWidth);
		}
	}

	private void resize() {
		startWidth += deltaX;
		// For example, 590 plus 20 gives 610, which is clamped to 600.
		startWidth = MathUtils.clamp(250.0, startWidth, 600.0);

		// Setting the minimum, maximum and preferred width to one value pins the width.
		panel.setMaxWidth(startWidth);
		panel.setMinWidth(startWidth);
		panel.setPrefWidth(startWidth);
	}

	@Override
	public void handle(MouseEvent event) {
		handleMouse(event);

	}

}
