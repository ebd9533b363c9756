/*
 * Hands an action chosen in the action panel to the editor's active list; width and search changes
 * are ignored.
 */
package app.frames;

import app.core.actions.Action;
import app.core.actions.ActionPanelListener;

class FlowEditorStageActionPanelListener implements ActionPanelListener {
	final FlowEditorStage editor;

	FlowEditorStageActionPanelListener(FlowEditorStage flowEditorStage) {
		this.editor = flowEditorStage;
	}

	@Override
	public void onItemChosen(Action action) {
		this.editor.addToActiveList(action);
	}

	@Override
	public void onWidthChanged(int width) {
	}

	@Override
	public void onSearchChanged(String search) {
	}
}
