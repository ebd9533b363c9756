package app.util;

import app.core.log.Logger;
import app.core.model3.AppShutdownEvent;
import app.core.model3.OtherCopyRestoredEvent;
import app.core.model3.RestoreFailedMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Sends a JSON request to a running instance on the configured address and port, then posts events
 * depending on the reply.
 */
class RestoreWindowTask implements Runnable {

    private final int port;
    private final JSONObject request;

    RestoreWindowTask(int port, JSONObject request) {
        this.port = port;
        this.request = request;
    }

    @Override
    public void run() {
        String response = "";
        try {
            String address = ThreadUtils.getNetworkInfo().getAddress();
            Socket clientSocket = new Socket(address, port);
            OutputStream stream = clientSocket.getOutputStream();
            PrintWriter writer = new PrintWriter(stream);
            writer.println(request.toString());
            writer.flush();
            BufferedInputStream in = new BufferedInputStream(clientSocket.getInputStream());
            // The reply is only read once the half-second wait has passed; available() reports
            // what has arrived so far, and anything arriving later is not read.
            ThreadUtils.sleep(500);
            String tmp = "";
            while (in.available() > 0) {
                byte[] byteArray;
                if (in.available() < 1024) {
                    byteArray = new byte[in.available()];
                } else {
                    byteArray = new byte[1024];
                }
                in.read(byteArray, 0, byteArray.length);
                // Bytes are decoded with the platform charset, chunk by chunk, so a multibyte
                // character split across chunks can be garbled.
                tmp += new String(byteArray);
                byteArray = new byte[0];
            }
            response = tmp;
            System.out.println("Maximize existing windows: " + response);
            writer.close();
            stream.close();
            clientSocket.close();
        } catch (IOException e) {
            System.out.println("Failed maximizing the window");
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("Failed connecting...");
            e.printStackTrace();
        }
        try {
            // On a connection failure the response stays empty, and parsing it throws, so the
            // error is logged here.
            JSONObject responseJSON = new JSONObject(response);
            // Only the presence of the key matters, not its value.
            if (responseJSON.has("result")) {
                EventBusHolder.getBus().post(new AppShutdownEvent());
                EventBusHolder.getBus().post(new OtherCopyRestoredEvent());
            } else {
                EventBusHolder.getBus().post(new RestoreFailedMessage());
            }
        } catch (Exception e1) {
            Logger.getInstance().logError("System", "Failed to restore already running Control Deck application. Unexpected result.");
        }
    }
}
