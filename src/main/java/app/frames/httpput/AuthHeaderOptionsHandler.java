package app.frames.httpput;

import app.core.updater.ContextMenuBuilder;

import java.awt.MouseInfo;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

/**
 * Responds to the authorization-header "+" button by building a variable context menu and showing
 * it at the current pointer position on the screen. That position comes from AWT MouseInfo rather
 * than from the JavaFX event. The selection is handled by AuthHeaderOptionListener.
 */
class AuthHeaderOptionsHandler implements EventHandler<ActionEvent> {
   final AddHttpGetStage owner;

	private final Button button;


      AuthHeaderOptionsHandler(AddHttpGetStage owner, Button button) {
         this.owner = owner;

         
    this.button = button;
}

      public void showOptions(ActionEvent event) {
         ContextMenuBuilder.buildContextMenu(null,
            new AuthHeaderOptionListener(this), true)
            .show(this.button.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
		}

      @Override public void handle(ActionEvent event) {
			showOptions(event);
		}

	}
