/*
 * Moves the window while the layout is dragged: grabbed at scene (30, 10) and dragged to screen
 * (500, 300), the window goes to (470, 290).
 */
package app.keypress.frame;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class MouseDragHandler implements EventHandler<MouseEvent>
{

	final AddKeyPressActionFrame2 frame;

	MouseDragHandler(AddKeyPressActionFrame2 frame)
	{
		this.frame = frame;
	}

	public void dragWindow(MouseEvent event){
		frame.stage.setX(event.getScreenX() - frame.dragOffsetX);
		frame.stage.setY(event.getScreenY() - frame.dragOffsetY);
	}

	@Override
	public void handle(MouseEvent event) {
		dragWindow(event);
	}
}
