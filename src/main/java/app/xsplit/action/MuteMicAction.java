package app.xsplit.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.EventBusHolder;
import app.value.holder.MicMuteEvent;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Action that toggles the microphone mute by posting a MicMuteEvent; it keeps no state of its own,
 * so every run posts the same event.
 */
public class MuteMicAction extends Action2 {

 
    /**
     * Codes for the contexts this action may be used in; only 0, 1, 4 and 5 are listed, and the
     * set is public and mutable, so any caller can change it for all instances.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }


    public MuteMicAction() {
        // These property keys are read elsewhere by name, so a change to any key or to the action
        // type string must be made on the reading side too.
        setProperty("kActionType", "XSPLIT_TOGGLE_MIC_MUTE_ACTION");
        setProperty("kName", "Mute Mic Volume");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_mute_microphone"));
        setProperty("kCI", Integer.valueOf(8));
        setProperty("kColorIndex", Integer.valueOf(18));
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("link_ref", "xsplit-mute-volume-mic");
    }

    /**
     * This function will be called when the action needs to be executed
     */
    @Override
    public void execute(StringMap stringMap) {
        // The toggle happens in whoever subscribes to MicMuteEvent; if nothing is subscribed on
        // the bus, nothing changes.
        EventBusHolder.getBus().post(new MicMuteEvent());
    }
    /**
     * Gets the legacy name for this action
     *
     * @return [TITLE] NAME
     */
    @Override
    public String getLegacyName() {
        // With the fixed title and name this gives "[XSplit Mic] Toggle Mute for Microphone".
        return "[" + getTitle() + "] " + getName2();
    }
    /**
     * Gets the title for this action
     */
    @Override
    public String getTitle() {
        return "XSplit Mic";
    }
    /**
     * Gets the name for this action
     */
    @Override
    public String getName2() {
        return "Toggle Mute for Microphone";
    }
   /**
     * Sets up the HBox that shows this action
     */
    public HBox createNode(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow row = new FormRow(this);
        
        LabelRow textRow = new LabelRow();
        textRow.addBoldText(getTitle());
        textRow.addText(getName2());        
        row.getChildren().add(textRow.getNode());        
        return row;
    }
    /**
     * An alternative name for creating the layout for this action.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return createNode(w, marginTop, marginBottom, r, extra);
    }
}
