/*
 * Timer task that closes a connection when no status message has arrived for too long.
 */
package app.core.connection;

import app.core.log.Logger;

import java.util.TimerTask;

class PingPongTask extends TimerTask {
    final ClientConnectionListener listener;
    PingPongTask(ClientConnectionListener connectionCallback) {
        this.listener = connectionCallback;
    }

    @Override
    public void run() {
        long valueOfTime = 10000;
        // Network timeout
        if (this.listener.clientConnection.lastPingTime + valueOfTime + 10000 + 1000 < System.currentTimeMillis()) {
            listener.clientConnection.setState(991);
            Logger.getInstance().logInfo("MultipleConnection", "State Changed: Due to Ping Pong failed...");
            listener.clientConnection.cleanup();
        }
    }
}
