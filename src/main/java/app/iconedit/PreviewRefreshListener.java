/*
 * Connects an adjustment's panel to the editor: any change it reports rerenders the full preview
 * from the original file.
 */
package app.iconedit;

import app.image.adjustment.AdjustmentListener;

class PreviewRefreshListener implements AdjustmentListener {

	final IconEditor editor;
	private final int index;

	PreviewRefreshListener(IconEditor editor, int index) {
		this.editor = editor;
		this.index = index;
	}

	@Override
	public void onAdjustmentChanged() {
		editor.refreshPreview();
	}
}
