package app.frames;

/**
 * Runnable that refreshes the editor.
 */
class FlowEditorStage$2 implements Runnable {
	final FlowEditorStage editor;

	FlowEditorStage$2(FlowEditorStage flowEditorStage) {
		this.editor = flowEditorStage;
	}

	public void run() {
		this.editor.refresh();
	}
}
