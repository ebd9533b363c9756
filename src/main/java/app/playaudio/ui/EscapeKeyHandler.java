/*
 * Hides the dialog on Escape and consumes every key event it receives, Escape or not.
 */
package app.playaudio.ui;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler implements EventHandler<KeyEvent> {
	final AddPlayAudioActionFrame frame;

	EscapeKeyHandler(AddPlayAudioActionFrame frame) {
		this.frame = frame;
	}

	public void onKeyPressed(KeyEvent e) {
		if (e.getCode() == KeyCode.ESCAPE) {
			frame.hide();
		}
		// Consuming every key stops it from reaching handlers further along the dispatch chain.
		e.consume();
	}

	@Override
	public void handle(KeyEvent e) {
		onKeyPressed(e);
	}
}
