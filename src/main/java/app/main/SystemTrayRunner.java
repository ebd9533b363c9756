package app.main;

import app.util.OsUtils;

/**
 * Sets up the system tray through OsUtils when run; the stage it holds is not used by run.
 */
class SystemTrayRunner implements Runnable {

    final MainStage stage;

    SystemTrayRunner(MainStage mf) {
        stage = mf;
    }

    @Override
    public void run() {
        OsUtils.setupSystemTray();
    }
}
