/*
 * Passes TagChip2 events to a TagTextEditor. On a change or a removal it rejoins the editor's text
 * from its rows, reports the text through the editor's listener and rebuilds. Removal first takes
 * the chip out of its container, deferred to the FX thread.
 */
package app.core.ui;

import javafx.application.Platform;
import javafx.scene.layout.HBox;

class TagTextEditorChipListener implements TagListener2 {
	
	final TagTextEditor editor;
	private final HBox container;
	
	TagTextEditorChipListener(TagTextEditor owner, HBox hBox) {
		editor = owner;
		container = hBox;
	}
	
	@Override
	public void onTagChanged(TagChip2 tagField, Object value) {
		editor.text = editor.joinRowTexts();
		if(editor.listener != null)
			editor.listener.onValue(editor.text);
		editor.rebuild();
	}
	
	@Override
	public void onTagRemoved(TagChip2 tagField) {
		Platform.runLater(() -> {
			container.getChildren().remove(tagField);
			editor.text = editor.joinRowTexts();
			if(editor.listener != null)
				editor.listener.onValue(editor.text);
			editor.rebuild();
		});
	}
}
