package app.flow.browser;

/**
 * Refreshes the folder table when the runnable is run.
 */
class FolderViewRefresher
implements Runnable {
    final FolderView owner;

    FolderViewRefresher(FolderView folderView) {
        this.owner = folderView;
    }

    @Override
    public void run() {
        this.owner.refreshTable();
    }
}
