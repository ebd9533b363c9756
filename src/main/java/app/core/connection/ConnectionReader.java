/*
 * Reads UTF-8 text lines from a connection stream on its own thread and passes each line to the
 * MessageListener. End of stream, SocketException and SSLException stop the thread. Other
 * IOExceptions and exceptions are logged, and the read is retried after a short Throttle pause.
 * stopReading clears the loop flag, which is checked only between read attempts.
 */
package app.core.connection;

import app.core.log.Logger;
import app.util.Throttle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import javax.net.ssl.SSLException;

public class ConnectionReader extends Thread {
    private BufferedReader reader;
    private MessageListener listener;
    private boolean running = true;

    public ConnectionReader(InputStream stream, MessageListener l) {
        super("MobileConnectionReader");
        try {
            // Every Java platform must support UTF-8, so the catch below does not run in practice
            // and reader is set.
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        listener = l;
    }

    @Override
    public void run() {
        while (running) {
            try {
                String input = "";
                // readLine returns null at end of stream, so the inner loop exits and the thread
                // ends.
                while ((input = reader.readLine()) != null) {
                    // A null listener does not stop the thread: lines are still read, logged as
                    // errors and dropped.
                    if (listener != null) {
                        listener.onMessage(input);
                    } else {
                        Logger.getInstance().logError("MultipleConnection", "Could not handle incoming message: Listener is null");
                    }
                }
                running = false;
            } catch (SocketException e) {
                Logger.getInstance().logError("MultipleConnection", "Could not read from the connection (3): " + e.getMessage());
                e.printStackTrace();
                running = false;
            } catch (SSLException e) {
                Logger.getInstance().logError("MultipleConnection", "It seems you are connection with an old version of Touch Portal. Please update your mobile device version of Touch Portal to 4 or higher.");
                e.printStackTrace();
                running = false;
            } catch (IOException e) {
                Logger.getInstance().logError("MultipleConnection", "Could not read from the connection (1): " + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Logger.getInstance().logError("MultipleConnection", "Could not read from the connection (2): " + e.getMessage());
                e.printStackTrace();
            }

            Throttle.sleep(1L);
        }
    }

    /**
     * Takes effect only after the inner read loop ends. A readLine blocked on the socket is not
     * interrupted, and lines keep arriving until the stream ends or fails.
     */
    public void stopReading() {
        running = false;
    }
}
