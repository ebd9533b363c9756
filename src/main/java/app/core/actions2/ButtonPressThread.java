/*
 * Handles the release of a button on its own thread. It ends the visual and hold states that
 * ButtonDownThread started, then hands the button's press actions, the resolved page and the
 * originating device id to an ActionFlowRunner.
 */
package app.core.actions2;

import app.action.handlers.ChangeButtonVisualsAction;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.controls.ActionFlowRunner;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.core.state.LocalStates;

import org.json.JSONObject;

public class ButtonPressThread extends Thread{

    private JSONObject data;
    private ClientConnection cc = null;
    private String pageId;

    public ButtonPressThread(JSONObject data, ClientConnection cc){
        this.data = data;
        this.cc = cc;
    }

    /**
     * With this constructor cc stays null, so run takes pageId as the page instead of a
     * connection's current page.
     */
    public ButtonPressThread(JSONObject data, String pageId){
        this.data = data;
        this.pageId = pageId;
    }

    @Override
    public void run() {

        //get config
        int x = data.getInt("x");
        int y = data.getInt("y");

        Coordinate c = new Coordinate(x,y );
        //Use button config to execute actions

        String pName = "";
        // A connection's current page wins; without a connection, pageId wins over the active
        // device name.
        if(cc != null){
            pName = cc.getCurrentPage();
        }else{
            pName = ConnectionManager.getInstance().getActiveDeviceName();
            if(pageId != null){
                pName = pageId;
            }
        }
        Page p = PageManager.getInstance().getPage(pName);

        if (p != null) {
            ButtonConfig cb = p.getButtonAt(c);

            ChangeButtonVisualsAction ar = (ChangeButtonVisualsAction)cb.getHoldValueAction();
            if(ar != null){
                ar.setPosition(new Coordinate(x, y));
                ar.setPageTitle(pName, (cc!=null)?cc:ConnectionManager.getInstance().findActiveConnection());
                ar.sendUpdates(false, true, null, cc);
            }

            if (cb.getHoldAction() != null) {
                cb.getHoldAction().onHide();
            }

            StringMap sm = new StringMap();
            // The origin device id is an empty string when no connection sent the press.
            sm.put(LocalStates.buttonPressedDeviceOriginId.code, (cc==null)?"":cc.getDeviceId());

            //Run Actions
            Logger.getInstance().logInfo("Action Flow", "Button Pressed at " + c.toString() + " on Page: " + pName);
            ActionFlowRunner flowRunner = new ActionFlowRunner(cb.getPressActions(), pName, c, cb.isInBar(), p.getTitle(), sm, cc, p.getPath());
            // The runner is started, not run, so this thread ends without waiting for the actions.
            // A missing page ends the thread with no log entry.
            flowRunner.start();

        }
    }
}
