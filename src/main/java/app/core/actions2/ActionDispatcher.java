/*
 * Routes one decoded device message to a handler chosen by its type tag, and carries out page
 * navigation for page actions. dispatchAction compares the tag case-insensitively. Button clicks,
 * button holds and slider changes each start their own thread and return at once, while image and
 * page messages run on the caller's thread. Both navigation methods share one flow: a "(Previous
 * Page)" name pops the connection's history, then the page is looked up in PageManager and sent.
 */
package app.core.actions2;

import app.action.GoToPageAction;
import app.action.GoToPageOnDeviceAction;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.DeviceInfo;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.core.slider.editor.ValueUpdater;
import app.core.utilities.Pref;
import app.util.ThreadUtils;

import org.json.JSONObject;

public class ActionDispatcher {

    /**
     * Returns "ERROR01" only for the EMPTY tag. Every other tag, including BTN and unknown ones,
     * gives an empty string. The record's type must not be null, since each branch calls
     * equalsIgnoreCase on it.
     */
    public static String dispatchAction(DeviceInfo record, ClientConnection cc){

        if(record.getType().equalsIgnoreCase("PAGE")){
            sendPageAction(record, cc);
        }else if(record.getType().equalsIgnoreCase("BTN")){
            //plain button updates are ignored
        }else if(record.getType().equalsIgnoreCase("BTNU")){
            //Send button update (click)
            startButtonPress(record.getPageData(), cc);
        }else if(record.getType().equalsIgnoreCase("BTND")){
            //Send button update (down)
            startButtonDown(record.getPageData(), cc);
        }else if(record.getType().equalsIgnoreCase("IMG")){
            //Send images
            sendImage(record.getPageData(), cc);
        }else if(record.getType().equalsIgnoreCase("SLI")){
            //slider update
            startSlider(record.getPageData(), cc);
        }else if(record.getType().equalsIgnoreCase("EMPTY")){
            return "ERROR01";
        }
        return "";
    }

    /**
     * The click runs on a new ButtonPressThread, so this returns before the button's actions run.
     */
    private static void startButtonPress(JSONObject d, ClientConnection cc){
        ButtonPressThread t = new ButtonPressThread(d, cc);
        t.start();
    }

    private static void startButtonDown(JSONObject d, ClientConnection cc){
        ButtonDownThread t = new ButtonDownThread(d, cc);
        t.start();
    }

    private static void startSlider(JSONObject d, ClientConnection cc){
        ValueUpdater t = new ValueUpdater(d, cc);
        t.start();
    }

    /**
     * Falls back to the active connection when cc is null, and with neither only logs an error. A
     * page name that PageManager cannot find is dropped with no log entry, unlike in
     * navigateByDevice.
     */
    public static void navigateToPage(GoToPageAction action, ClientConnection cc){

        String pName = ThreadUtils.resolveName(action.getPageName());

        ClientConnection cc2 = cc;
        if(cc2 == null){
            //We do not have a cc. Lets look for an active one
            cc2 = ConnectionManager.getInstance().findActiveConnection();
        }
        if(cc2 == null){
            Logger.getInstance().logError("Page Navigation", "Cannot navigate page, no reference to a connection nor an active main connection.");
        }else{
            // The sentinel is matched after resolveName. The popped name goes through openPage
            // before the page is looked up and sent.
            if(pName.equals("(Previous Page)")){
                //get previous page using connection
                pName = cc2.popPageHistory();
                // A missing or blank history entry stops navigation; the logged reason depends on
                // isBasePaid.
                if(pName == null || pName.trim().isEmpty()){
                    if(cc2.isBasePaid()){
                        Logger.getInstance().logError("Page Navigation", "Cannot navigate, no history available. You seem to be at the root of the history.");
                    }else{
                        Logger.getInstance().logError("Page Navigation", "Cannot navigate, You have used up the two free pages");
                    }
                    return;
                }
                cc2.openPage(pName);
            }
            Page p = PageManager.getInstance().getPage(pName);
            if(p != null){
                cc2.sendPage(p);
            }
        }
    }

    /**
     * Sends the page to every ready connection whose device id matches case-insensitively, so two
     * devices with the same id both navigate. found turns true only when a page is sent, so a
     * missing page logs its own error and also the device-unavailable one.
     */
    public static void navigateByDevice(GoToPageOnDeviceAction action, StringMap sm){
        boolean found = false;
        String deviceId = action.resolveDeviceId(sm);
        for(ClientConnection cc2: ConnectionManager.getInstance().getConnections()){
            if(cc2.getDeviceId().equalsIgnoreCase(deviceId) && cc2.isDeviceReady()){
                String pName = action.getPageName();
                if(pName.equals("(Previous Page)")){
                    //get previous page using connection
                    pName = cc2.popPageHistory();
                    if(pName == null || pName.trim().isEmpty()){
                        if(cc2.isBasePaid()){
                            Logger.getInstance().logError("Page Navigation", "Cannot navigate, no history available. You seem to be at the root of the history.");
                        }else{
                            Logger.getInstance().logError("Page Navigation", "Cannot navigate, You have used up the two free pages");
                        }
                        // This return ends the whole method: later matching connections are
                        // skipped and the device-unavailable message is not logged.
                        return;
                    }
                    cc2.openPage(pName);
                }
                Page p = PageManager.getInstance().getPage(pName);
                if(p != null){
                    cc2.sendPage(p);
                    found = true;
                }else{
                    Logger.getInstance().logError("Page Navigation", "Cannot navigate, The Page does not exist or cannot be found: "+pName);
                }
            }
        }

        if(!found){
            Logger.getInstance().logError("Page Navigation", "Cannot navigate, The device with id '"+deviceId+"' is not available. Be sure to check the name of the device and use a custom name and not the default.");
        }
    }

    /**
     * getString requires an imageName key, and a blank name sends nothing. A missing or
     * non-numeric x or y stays 0, so {"imageName":"a.png","x":5} is drawn at 5,0. Without a
     * connection the image is dropped.
     */
    private static void sendImage(JSONObject d, ClientConnection cc){
        String path = d.getString("imageName");
        if(path.trim().isEmpty()){
            return;
        }
        int x = 0;
        int y = 0;
        if(d.has("x")) {
            x = d.optInt("x");
        }
        if(d.has("y")) {
            y = d.optInt("y");
        }

        if(cc != null) {
            cc.sendImage(x,y,path);
        }
    }


    private static void sendPageAction(DeviceInfo da, ClientConnection cc){
        cc.navigateToPage(da);
    }

    /**
     * Pass-throughs to the Pref singleton: one reports whether the secured setting is on, the
     * other forwards an old and a new connection id to its allowed list.
     */
    public static boolean isPrefEnabled(){
        return Pref.getInstance().isSecured();
    }

    public static void setPref(String oldID, String ID){
        Pref.getInstance().addAllowedConnection(oldID, ID);
    }
}
