/*
 * Starts a snapshot to the clipboard through ThreadUtils.runWithScene, using flow mode for flow
 * editors and event mode otherwise.
 */
package app.frames;

import app.core.context.ActionContext;
import app.core.snapshot.SnapshotMode;
import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FlowEditorStageSnapshotToClipboardHandler implements EventHandler<ActionEvent> {
	final FlowEditorStage editor;

	FlowEditorStageSnapshotToClipboardHandler(FlowEditorStage flowEditorStage) {
		this.editor = flowEditorStage;
	}

	public void handle(ActionEvent event) {
		SnapshotMode mode = SnapshotMode.SNAPSHOT_FOR_FLOW;
		// Any editorType other than FOR_FLOWS gets event mode, not only event editors.
		if (this.editor.editorType != ActionContext.FOR_FLOWS) {
			mode = SnapshotMode.SNAPSHOT_FOR_EVENT;
		}
		ThreadUtils.runWithScene(this.editor.getScene(), new FlowEditorStageSnapshotDialogTask(this, mode));
	}
}
