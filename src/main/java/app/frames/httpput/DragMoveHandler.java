/*
 * During a title-bar drag, moves the stage so its top-left corner is the pointer's screen position
 * minus the press offset recorded by DragStartHandler.
 */
package app.frames.httpput;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragMoveHandler implements EventHandler<MouseEvent> {
   final AddHttpGetStage owner;

   DragMoveHandler(AddHttpGetStage owner) {
      this.owner = owner;
   }

   public void dragWindow(MouseEvent event) {
      this.owner.self.setX(event.getScreenX() - this.owner.mouseX);
      this.owner.self.setY(event.getScreenY() - this.owner.mouseY);

	}

   @Override public void handle(MouseEvent event) {
		dragWindow(event);
	}

}
