/*
 * Tab event handler bound to the editor and one tab; handling an event only reads the tab's
 * selected state.
 */
package app.frames;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

class FlowEditorStageMainTabHandler implements EventHandler<Event> {
	final FlowEditorStage editor;
	private final Tab tab;

	FlowEditorStageMainTabHandler(FlowEditorStage flowEditorStage, Tab targetTab) {
		this.editor = flowEditorStage;
		this.tab = targetTab;
	}

	public void handle(Event event) {
		this.tab.isSelected();
	}
}
