/*
 * Runnable that calls the editor's refresh when run.
 */
package app.frames;

class FlowEditorStageRefreshTask implements Runnable {
	final FlowEditorStage editor;

	FlowEditorStageRefreshTask(FlowEditorStage flowEditorStage) {
		this.editor = flowEditorStage;
	}

	public void run() {
		this.editor.refresh();
	}
}
