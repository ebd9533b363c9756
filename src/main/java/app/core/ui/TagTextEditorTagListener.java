/*
 * Passes DynamicTagField events to a TagTextEditor. On a commit or a removal it rejoins the
 * editor's text, reports editor.getValue() to its listener and rebuilds. Removal is deferred to
 * the FX thread and first detaches the node from its container.
 */
package app.core.ui;

import javafx.application.Platform;
import javafx.scene.layout.HBox;

class TagTextEditorTagListener implements TagListener {
	
	final TagTextEditor editor;
	private final HBox container;
	
	TagTextEditorTagListener(TagTextEditor owner, HBox hBox) {
		editor = owner;
		container = hBox;
	}
	
	@Override
	public void onValueCommitted(DynamicTagField tag, Object value) {
		editor.text = editor.joinRowTexts();
		if(editor.listener != null)
			editor.listener.onValue(editor.getValue());
		editor.rebuild();
	}
	
	@Override
	public void onRemoveRequested(DynamicTagField tag) {
		Platform.runLater(() -> {
			container.getChildren().remove(tag);
			editor.text = editor.joinRowTexts();
			if(editor.listener != null)
				editor.listener.onValue(editor.getValue());
			editor.rebuild();
		});
	}
}
