/*
 * Stores where in the scene the title bar was pressed, so DragWindowHandler can subtract that
 * offset while dragging.
 */
package app.playaudio.ui;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class RecordPressHandler implements EventHandler<MouseEvent> {
	final AddPlayAudioActionFrame frame;

	RecordPressHandler(AddPlayAudioActionFrame frame) {
		this.frame = frame;
	}

	public void recordPress(MouseEvent e) {
		frame.dragX = e.getSceneX();
		frame.dragY = e.getSceneY();
	}

	@Override
	public void handle(MouseEvent e) {
		recordPress(e);
	}
}
