/*
 * Timer task run once the websocket password field settles; it logs the reconnect and resets the
 * ObsManager instance.
 */
package app.integration.onboarding;

import app.obs2.ObsManager;

import java.util.TimerTask;

class ReconnectObsTask extends TimerTask {
    @Override
    public void run() {
        System.err.println("Reconnecting OBS");
        ObsManager.getInstance().reset();
    }
}
