/*
 * Toggles the target stage between maximized and normal size on each action event; it acts on the
 * target stage, not on the editor field.
 */
package app.frames;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FlowEditorStageMaximizeHandler implements EventHandler<ActionEvent> {
	final FlowEditorStage editor;
	private final FlowEditorStage stage;

	FlowEditorStageMaximizeHandler(FlowEditorStage flowEditorStage, FlowEditorStage targetStage) {
		this.editor = flowEditorStage;
		this.stage = targetStage;
	}

	public void handle(ActionEvent event) {
		if (this.stage.isMaximized()) {
			this.stage.setMaximized(false);
		} else {
			this.stage.setMaximized(true);
		}
	}
}
