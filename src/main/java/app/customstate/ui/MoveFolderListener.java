package app.customstate.ui;

public interface MoveFolderListener {
    /**
     * parentPath is slash-joined folder names, or empty for the root level.
     */
    void onMove(String parentPath);

    void onCancel();

}
