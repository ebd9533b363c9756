/*
 * On an action event, waits until the editor stage's scene is ready and then runs a
 * SnapshotStarter, which opens the snapshot dialog.
 */
package app.core.slider.editor;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ShowSnapshotHandler implements EventHandler<ActionEvent> {
	
	final SliderEditor controller; 
	ShowSnapshotHandler(SliderEditor owner) {
		controller = owner;
	}
	
	public void handleAction(ActionEvent ev) {
		ThreadUtils.runWhenSceneReady(controller.stage.getScene(), new SnapshotStarter(this));
	}

	@Override
	public void handle(ActionEvent event) {
		handleAction(event);		
	}
}
