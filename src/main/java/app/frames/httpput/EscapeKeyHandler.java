package app.frames.httpput;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler implements EventHandler<KeyEvent> {
   final AddHttpGetStage owner;

   EscapeKeyHandler(AddHttpGetStage owner) {
      this.owner = owner;
   }

   /**
    * Escape hides the stage. Every key event is consumed, whatever key it is, so none of them
    * propagates further.
    */
   public void handleKey(KeyEvent event) {
      if (event.getCode() == KeyCode.ESCAPE) {
         this.owner.self.hide();
      }
      event.consume();

	}

   @Override public void handle(KeyEvent event) {
		handleKey(event);
	}

}
