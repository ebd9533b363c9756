package app.frames.httpput;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * On a title-bar press, records the pointer's scene coordinates in the stage's mouseX and mouseY,
 * giving the offset DragMoveHandler subtracts.
 */
class DragStartHandler implements EventHandler<MouseEvent> {
   final AddHttpGetStage owner;

   DragStartHandler(AddHttpGetStage owner) {
      this.owner = owner;
   }

   public void recordPress(MouseEvent event) {
      this.owner.mouseX = event.getSceneX();
      this.owner.mouseY = event.getSceneY();

	}

   @Override public void handle(MouseEvent event) {
		recordPress(event);
	}

}
