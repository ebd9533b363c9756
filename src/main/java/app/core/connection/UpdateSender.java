/*
 * Wraps a single JSON update in an "updatePkg" message tagged with its row and column. When run,
 * it hands that message to the client connection as a non-critical packet; with no callback it
 * does nothing.
 */
package app.core.connection;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateSender extends Thread {

    private JSONArray messages = new JSONArray();

    private MessageBuilder updatePackage = new MessageBuilder("updatePkg");

    private ClientConnection callback = null;
    private int row = -1, column = -1;

    public UpdateSender(ClientConnection callback, JSONObject message, int row, int column) {
        this.messages.put(message);
        updatePackage.setArrayData(messages);
        this.callback = callback;
        this.row = row;
        this.column = column;
    }

    @Override
    public void run() {
        if (callback != null) {
            OutgoingMessage message = new OutgoingMessage(updatePackage.toJsonString(), row, column);
            callback.sendPacket(message, false);
        }
    }


}
