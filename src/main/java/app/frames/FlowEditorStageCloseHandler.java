/*
 * Close-button handler that stores the window size, then hides the stage unless its saving flag is
 * set, in which case the stage stays open.
 */
package app.frames;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FlowEditorStageCloseHandler implements EventHandler<ActionEvent> {
	final FlowEditorStage editor;
	private final FlowEditorStage stage;

	FlowEditorStageCloseHandler(FlowEditorStage flowEditorStage, FlowEditorStage targetStage) {
		this.editor = flowEditorStage;
		this.stage = targetStage;
	}

	public void handle(ActionEvent event) {
		if ((this.stage instanceof FlowEditorStage)) {
			this.stage.saveWindowSize();
			if (this.stage.saving.get()) {
				return;
			}
			this.stage.saving.set(false);
		}
		this.stage.hide();
	}
}
