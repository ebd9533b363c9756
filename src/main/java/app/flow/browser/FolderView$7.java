package app.flow.browser;

/**
 * Refreshes the folder table when the runnable is run.
 */
class FolderView$7
implements Runnable {
    final FolderView this$0;

    FolderView$7(FolderView folderView) {
        this.this$0 = folderView;
    }

    @Override
    public void run() {
        this.this$0.refreshTable();
    }
}
