/*
 * Key handler that hides the import stage on Escape and consumes every key event it gets, Escape
 * or not, so none travels further.
 */
package app.pageexport.ui;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class ImportEscapeHandler implements EventHandler<KeyEvent> {

	final PageImportStage stage;
	
	ImportEscapeHandler(PageImportStage stage) {
		this.stage = stage;
	}

	public void onKeyPressed(KeyEvent event) {
		if (event.getCode() == KeyCode.ESCAPE) {
			stage.hide();
		}
		event.consume();
	}

	@Override
	public void handle(KeyEvent event) {
		onKeyPressed(event);
	}
}
