/*
 * Callback queued once the snapshot save dialog returns a file.
 */
package app.core.slider.editor;

class SaveDoneRunnable implements Runnable {

	final SaveSnapshotHandler handler;

	SaveDoneRunnable(SaveSnapshotHandler caller) {
		this.handler = caller;
	}
	
	@Override
	public void run() {
	}
}
