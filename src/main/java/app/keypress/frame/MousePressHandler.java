/*
 * Stores the scene coordinates of a press on the layout as the frame's drag offset, the point
 * MouseDragHandler keeps under the pointer while moving the window.
 */
package app.keypress.frame;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class MousePressHandler implements EventHandler<MouseEvent>
{



	final AddKeyPressActionFrame2 frame;

	MousePressHandler(AddKeyPressActionFrame2 frame)
	{
		this.frame = frame;
	}

	public void recordMouse(MouseEvent e){

		frame.dragOffsetX = e.getSceneX();
		frame.dragOffsetY = e.getSceneY();
	}

	@Override
	public void handle(MouseEvent event) {
		recordMouse(event);
	}
}
