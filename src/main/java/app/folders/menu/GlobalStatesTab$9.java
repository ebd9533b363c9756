package app.folders.menu;

class GlobalStatesTab$9
implements Runnable {
    final GlobalStatesTab owner;

    GlobalStatesTab$9(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
    }

    @Override
    public void run() {
        this.owner.reloadItems();
    }
}
