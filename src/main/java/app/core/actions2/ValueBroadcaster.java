package app.core.actions2;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.util.ThreadUtils;

/**
 * Daemon thread that sends the latest value under label to every client connection every
 * intervalMs. A value is sent once and then not again until setValue is called.
 */
public class ValueBroadcaster extends Thread {
    private boolean running = true;
    private String label;
    private long intervalMs = 100;

    private double value = 0;
    private final Object valueLock = new Object();

    public ValueBroadcaster(String label, double value) {
        this.label = label;
        this.value = value;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            // Any value at or below -99999 counts as "nothing pending", so real values in that
            // range are never sent. Once taken for sending the value is set to the sentinel -999999.
            double toSend;
            synchronized (valueLock) {
                toSend = value;
                if (toSend > -99999) {
                    // Mark the value as sent
                    value = -999999.0;
                }
            }
            if (toSend > -99999) {
                for (ClientConnection conn : ConnectionManager.getInstance().getConnections()) {
                    conn.sendValue(label, toSend);
                }
            }

            ThreadUtils.sleep(intervalMs);
        }
    }

    public void setValue(double value) {
        synchronized (valueLock) {
            this.value = value;
        }
    }

    public String getLabel() {
        return label;
    }
}
