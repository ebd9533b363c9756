/*
 * Defines an event block that lets a chain continue only when an incoming client event is a ban or
 * unban matching the option stored under kO. The constructor sets the display properties and the
 * default option 0. createLabelPane shows a two-item combo box that writes the chosen id back to
 * kO. runAction later reads kO and compares it with the event's name, so a change in the combo box
 * affects the next runAction call.
 */
package app.twitch.event;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.ClientEvent;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchBanUnbanEvent extends Action2 {
    
    public static String actionType = "TWITCH_BAN_UNBAN_EVENT";
    
    /**
     * Static and shared by all instances, and filled once with the codes 0, 1 and 3 when the class
     * loads.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }
    
    public TwitchBanUnbanEvent() {
        super();
        
        setProperty("kActionType", actionType);
        setProperty("kName", "On (Un)Ban Event");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_ban_unban_event"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        
        setProperty("link_ref", "twitch-ban-unban-event");
        // 0 = unbanned, 1 = banned
        setValue("kO", 0);
    }
    
    @Override
    public void execute(StringMap globals) {
    }

    @Override
    public String getType() {
        return actionType;
    }

    // Returns 1 to run forward, 2 to stop
    @Override
    public int runAction(Config config, Page page, int startObjectID, int endObjectID, StringMap aliases, ClientConnection clientConnection) {
        // Any config that is not a ClientEvent stops the chain here, so the cast below cannot
        // fail.
        if (!(config instanceof ClientEvent)) {
            return 2;
        }
        
        ClientEvent event = (ClientEvent) config;
        
        // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
        // --> Unban event
        // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
        if ( event.getName().equalsIgnoreCase("ChannelUnbanEvent") ) {
            
            // Event names are compared case-insensitively. With kO at 0 an unban continues (1),
            // while with kO at 1 the same unban returns 2.
            if ( (int)getValue2("kO") == 0 )
                return 1;
            else
                return 2;
        }
        
        // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
        // --> Ban event
        // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
        if ( event.getName().equalsIgnoreCase("ChannelBanEvent") ) {
            
            // The ban case mirrors the unban case. With kO at 1 a ban continues, and with kO at 0
            // it stops.
            if ( (int)getValue2("kO") == 1 )
                return 1;
            else
                return 2;
        }
        
        
        
        // Any other event name stops, whatever kO holds.
        return 2;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Ids 0 and 1 are the exact values runAction tests, so the selected item's id can be
        // stored in kO without conversion.
        ArrayList<ChoiceItem> options = new ArrayList<>();
        options.add(new ChoiceItem(0, Messages.getMessage("Global.unbanned")));
        options.add(new ChoiceItem(1, Messages.getMessage("Global.banned")));
        
        // ---> Create the form
        FormRow form = new FormRow(this);
        
        form.addLabel(1, Messages.getMessage("OnTwitchBanUnbanEvent.prefix"));
        // The combo box opens on the item whose id equals the stored kO. Each new selection stores
        // its id through putValue right away.
        form.addComboBox(3, ChoiceItem.class,
                ChoiceItem.findById( (int)getValue2("kO"), options), 
                options, newOption -> putValue("kO", ((ChoiceItem) newOption).getId()) );
        
        return form;
    }
    
}
