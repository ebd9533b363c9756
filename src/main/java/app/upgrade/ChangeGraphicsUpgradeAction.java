/*
 * Defines an editable action that sends a graphics upgrade's settings, together with a button
 * position and a page title, as a JSON update to a target. The upgrade index and its serialized
 * state are held in the action values kUI and kUD. execute reads them, builds an updateGU payload
 * with the fields set through the setters, and hands it to a new StateUpdateThread that it starts.
 * createLabelPane uses hasUpgrade and describeUpgrade to build a one-line summary. The setters and
 * values need to be set before execute for the payload to carry them.
 */
package app.upgrade;

import app.core.actions2.StateUpdateThread;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.actions.Action2;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.UpgradePanels;
import app.iconedit.UpgradeStage;

import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

import org.json.JSONObject;

public class ChangeGraphicsUpgradeAction extends Action2{
    public static String ACTION_TYPE = "CHANGE_GU_SETTINGS_ACTION";
    /**
     * Integer codes filled once by the static block below; the set is public and mutable, so other
     * code can read or change it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Defaults that are sent if the setters are never called; execute sends buttonPosition.x and
     * buttonPosition.y as given.
     */
    private Coordinate buttonPosition = Coordinate.UNSET;
    private String pageTitle = "";
    private String url = "";

    public ChangeGraphicsUpgradeAction() {
        setProperty("kActionType", ACTION_TYPE);
        setProperty("kName", "Change Graphics Upgrade settings");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_Change_graphics_upgrade_settings"));
        setProperty("kCI", 13);
        setProperty("kESC", UpgradeStage.class);
        setProperty("kColorIndex", 17);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", true);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "visuals-change-gu-settings-button");
        setValue("kUI", "");
        setValue("kUD", "");
    }

    @Override
    public void execute(StringMap preValues) {
        int uIndex = (Integer)getValue2("kUI");
        String uData = (String) getValue2("kUD");

        // A new thread is created on each run, so each execute sends its own payload, and the url
        // field becomes the target id.
        StateUpdateThread stateUpdateThread = new StateUpdateThread(null);

        stateUpdateThread.setTargetId(url);

        JSONObject jDataPayload = new JSONObject();
        jDataPayload.put("type", "updateGU"); // Indicates the type of update action. 
        jDataPayload.put("btnX",  buttonPosition.x); // Button position on X-axis
        jDataPayload.put("btnY", buttonPosition.y);  // Button position on Y-axis
        jDataPayload.put("pageTitle", pageTitle); // Page Name
        jDataPayload.put("guid", uIndex);
        jDataPayload.put("gudata", uData);

        // The payload is attached before start is called.
        stateUpdateThread.addPayload(jDataPayload);
        stateUpdateThread.start();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow form_row = new FormRow(this);
        // The pair's key is the upgrade name and its value is the selected option name, so the
        // label reads "Set Graphics Upgrade <option> from <upgrade>".
        Pair<String,String> desc = describeUpgrade();

        LabelRow lr = new LabelRow();

        if(hasUpgrade()) {
            lr.addText("Set Graphics Upgrade");
            lr.addBoldText(desc.getValue());
            lr.addText("from");
            lr.addBoldText(desc.getKey());
        } else {
            lr.addText(Messages.getMessage("ChangeGraphicsUpgradeSettingsAction.set_no_upgrade_description"));
        }

        form_row.getChildren().add(lr.getNode());
        return form_row;
    }

    private Pair<String,String> describeUpgrade() {
        // A kUI that is not an Integer, such as the empty string set in the constructor, counts as
        // index 0 and gives the placeholder pair ("-","-").
        int uIndex = getValue2("kUI") instanceof Integer ? (Integer)getValue2("kUI") : 0;
        if(uIndex < 1) { return  new Pair<>("-", "-");}
        String uData = (String) getValue2("kUD");

        JSONObject json_obj = new JSONObject(uData);

        // Only state whose optionId is above zero is resolved. For example, kUI 3 with optionId 2
        // loads upgrade 3 from UpgradePanels and returns its name with its selected option's name.
        // A missing optionId defaults to -1 and yields ("_","_").
        if(json_obj != null && json_obj.optInt("optionId", -1) > 0) {
            GraphicsUpgradeModel m = UpgradePanels.getUpgrade(uIndex);
            // The model is restored from the stored JSON text before its name and selected option
            // are read.
            m.loadState(uData);
            String titleString = m.getName();
            if(m.getSelectedOption() != null) {
                String optDesc = m.getSelectedOption().getName();
                return new Pair<>(titleString, optDesc);
            } else {
                return new Pair<>(titleString, "-");
            }
        }

        return new Pair<>("_", "_");
    }
    
    /**
     * True only when kUI holds an Integer of 1 or more, which matches the index test in
     * describeUpgrade.
     */
    private boolean hasUpgrade() {
        if(!(getValue2("kUI") instanceof Integer) || (Integer)getValue2("kUI") < 1) {
            return false;
        }
        return true;
    }

    public void setButtonPosition(Coordinate btnPosition) {
        this.buttonPosition = btnPosition;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }

}
