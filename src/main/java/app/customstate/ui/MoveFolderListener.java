package app.customstate.ui;

public interface MoveFolderListener {
    /**
     * parentPath is slash-joined folder names, or empty for the root level.
     */
    void onMove(String parentPath);

    void onCancel();

    /**
     * True when the item at path, moved to targetPath, would stay where it is or, as a folder, go
     * into one of its own subfolders; case is ignored. Such a move is skipped.
     */
    static boolean isOwnPathOrInside(String path, String targetPath, boolean isFolder) {
        return path.equalsIgnoreCase(targetPath) || (isFolder && targetPath.toLowerCase().startsWith(path.toLowerCase() + "/"));
    }

}
