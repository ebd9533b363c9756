/*
 * Handles the press-down half of a button on its own thread. It finds the pressed button on the
 * page in view, pushes the hold visual update and fires the button's hold action. The page is the
 * connection's current page, or the active device name when there is no connection.
 */
package app.core.actions2;

import app.action.handlers.ChangeButtonVisualsAction;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.pages.PageManager;

import org.json.JSONObject;

public class ButtonDownThread extends Thread {

    private JSONObject data;
    private ClientConnection cc = null;

    public ButtonDownThread(JSONObject data, ClientConnection cc){
        this.data = data;
        this.cc = cc;
    }

    @Override
    public void run() {

        //get config
        int x = data.getInt("x");
        // getInt throws if x or y is missing, which ends this thread before any lookup.
        int y = data.getInt("y");

        Coordinate c = new Coordinate(x,y);
        //Use button config to execute actions

        String pName = ConnectionManager.getInstance().getActiveDeviceName();
        if(cc != null){
            pName = cc.getCurrentPage();
        }
        Page p = PageManager.getInstance().getPage(pName);

        if (p != null) {
            ButtonConfig cb = p.getButtonAt(c);

            ChangeButtonVisualsAction ar = (ChangeButtonVisualsAction)cb.getHoldValueAction();
            if(ar != null){
                ar.setPosition(new Coordinate(x, y));
                ar.setPageTitle(pName, (cc!=null)?cc:ConnectionManager.getInstance().findActiveConnection());
                // The flag pair (true, false) is the reverse of the pair ButtonPressThread sends
                // on release.
                ar.sendUpdates(true, false, null, cc);
                Logger.getInstance().logInfo("Actions", "Sending image update... ");
            }

            boolean hasAction = false;
            if (cb.getHoldAction() != null) {
                // onShow here pairs with the onHide that ButtonPressThread calls on release.
                cb.getHoldAction().onShow();
                hasAction = true;
            }

            if(hasAction) {
                Logger.getInstance().logInfo("Actions", "Button State DOWN for index: " + c.toString() + " on page " + pName);
            }
        }else{
            Logger.getInstance().logError("Actions", "Button State DOWN for index: " + c.toString() + " on page " + pName + " failed. Page does not exist.");
        }
    }
}
