/*
 * Defines an event block that lets a chain continue whenever the incoming config is a FollowEvent
 * and stops for anything else. The constructor sets its display and link properties.
 * createLabelPane shows fixed text with no editable setting, so nothing in the instance affects
 * runAction's result.
 */
package app.twitch.event;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.FollowEvent;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchFollowingEvent extends Action2 {
    
    public static String actionType = "TWITCH_ON_FOLLOWING_EVENT";
    
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }
    
    public TwitchFollowingEvent() {
        super();
        
        setProperty("kActionType", actionType);
        setProperty("kName", "Twitch On New Following");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_following"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        
        setProperty("link_ref", "twitch-when-new-follower");
    }
    
    @Override
    public String getNameText(int returnType) {
        return Messages.getMessage("Twitch.event_label_on_new_following");
    }
    
    @Override
    public void execute(StringMap aliases) {
    }

    // Returns 1 to run forward, 2 to stop
    @Override
    public int runAction(Config config, Page page, int startObjectID, int endObjectID, StringMap aliases, ClientConnection conn) {
        
        // No filter is applied: every follow event continues with 1, whatever the page, ids,
        // aliases or connection.
        if (config instanceof FollowEvent) {
            
            return 1;
        }
        
        return 2;
    }
    
    @Override
    public String getType() {
        return actionType;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow form = new FormRow(this);
        
        form.addLabel(1, Messages.getMessage("Twitch.event_label_on_new_following"));
        // An empty label fills column 3, the column where the ban and whisper forms here place
        // their input control.
        form.addLabel(3, "");
        
        return form;
    }
}
