package app.core.ui;

/**
 * A listener to receive messages once a drag&drop operation completed.
 */
public interface DropListener {
	
	/**
	 * Called when a file/folder was dropped.
	 * @param path String
	 */
	public void onFileDropped(String path);
	
	/**
	 * Called when a text was dropped.
	 * @param text String
	 */
	public void onTextDropped(String text);

}
