package app.xsplit.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.EventBusHolder;
import app.value.holder.SpeakerMuteEvent;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Action that toggles the main volume mute by posting a SpeakerMuteEvent; it mirrors the
 * microphone action but uses a different action type and link reference.
 */
public class MuteSpeakerAction extends Action2 {

 
    /**
     * Allowed context codes 0, 1, 4 and 5, the same set as the microphone action; the set is
     * public and mutable.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public MuteSpeakerAction() {
        // The action type string identifies this action wherever it is stored, so it must stay
        // distinct from the microphone action's type.
        setProperty("kActionType", "XSPLIT_TOGGLE_VOLUME_MUTE_ACTION");
        setProperty("kName", "Mute Speaker Volume");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_xsplit_toggle_mute_volume"));
        setProperty("kCI", Integer.valueOf(8));
        setProperty("kColorIndex", Integer.valueOf(18));
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("link_ref", "xsplit-mute-volume");
    }

    /**
     * This function will be called when the action needs to be executed
     */
    @Override
    public void execute(StringMap stringMap) {
        // The mute takes effect only in subscribers to SpeakerMuteEvent; this class never reads
        // back whether the volume is muted.
        EventBusHolder.getBus().post(new SpeakerMuteEvent());
    }
    /**
     * Gets the title for this action
     */
    @Override
    public String getTitle() {
        return "XSplit Speaker";
    }
    /**
     * Gets the name for this action
     */
    @Override
    public String getName2() {
        return "Toggle Mute for Main Volume";
    }
    /**
     * Return true if this action can be edited. 
     */
    @Override
    public boolean isEdit() {
        return false;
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
