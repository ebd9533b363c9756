/*
 * Moves the dialog so the point grabbed on the title bar stays under the pointer.
 */
package app.playaudio.ui;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragWindowHandler implements EventHandler<MouseEvent> {
	final AddPlayAudioActionFrame frame;

	DragWindowHandler(AddPlayAudioActionFrame frame) {
		this.frame = frame;
	}

	/**
	 * Example: pressed at scene (40, 10) with the pointer now at screen (500, 300), the window
	 * moves to (460, 290).
	 */
	public void dragWindow(MouseEvent e) {
		frame.setX(e.getScreenX() - frame.dragX);
		frame.setY(e.getScreenY() - frame.dragY);
	}

	@Override
	public void handle(MouseEvent e) {
		dragWindow(e);
	}
}
