/*
 * Runnable that reloads the tab's items when run.
 */
package app.folders.menu;

class GlobalStatesTabReloadTask
implements Runnable {
    final GlobalStatesTab owner;

    GlobalStatesTabReloadTask(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
    }

    @Override
    public void run() {
        this.owner.reloadItems();
    }
}
