package app.core.actions2;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.connection.MessageBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the queued state updates together as one updatePkg message, either to the
 * ready devices showing the target page or, without a target, to the active connection.
 */
public class StateUpdateThread extends Thread{

    private JSONArray stateObjects = new JSONArray();
    private String targetId = "";

    /**
     * A null packet is left out of the batch.
     */
    public StateUpdateThread(JSONObject packet){
        if(packet != null) {
            stateObjects.put(packet);
        }
    }

    /**
     * Payloads and the target must be set before start(), because run() reads them once.
     */
    public void addPayload(JSONObject pkg){
        stateObjects.put(pkg);
    }

    @Override
    public void run() {

        //create updatePkg segment
        MessageBuilder mb = new MessageBuilder("updatePkg");
        mb.setArrayData(stateObjects);

        // With a null or blank target, only the active connection receives the batch.
        if(targetId == null || targetId.isBlank()){
            ClientConnection cc = ConnectionManager.getInstance().findActiveConnection();
            cc.sendMessage(mb.toJsonString(), false);
        }else{
            //send to page specific
            for(ClientConnection c:ConnectionManager.getInstance().getConnections()){
                // The page match ignores case, and devices that are not ready are skipped.
                if(c.isDeviceReady() && c.getCurrentPage().equalsIgnoreCase(targetId)) {
                    c.sendMessage(mb.toJsonString(), false);
                }
            }
        }

    }

    public void setTargetId(String pageId){
        targetId = pageId;
    }
}
