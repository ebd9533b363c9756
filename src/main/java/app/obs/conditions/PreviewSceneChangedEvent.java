/*
 * Event condition for OBS scene events that compares the event's scene name with a stored name
 * ("kS"), ignoring case. The stored compare option "kO" decides the test: 1 means equals and 2
 * means not equals. runAction returns 1 when the test passes and 2 otherwise. The editor row has a
 * compare combo and a chip field. Clicking the chip opens a selector of the scene names from
 * ObsManager. The chosen name is written to kS and shown on the chip. sceneControl holds the chip
 * of the row built most recently, so the dialog callback and refreshSceneControl update that chip.
 */
package app.obs.conditions;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.ui.DropdownField;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.obs.events.ObsSceneEvent;
import app.util.Colors;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class PreviewSceneChangedEvent extends Action2 {

    public static String actionType = "OBS_PREVIEW_SCENE_CHANGE_EVENT";

    public PreviewSceneChangedEvent() {
        super();
        setProperty("kActionType", PreviewSceneChangedEvent.actionType);
        setProperty("kName", "OBS - When OBS Preview Scene changed Event");
        setProperty("kMN", Messages.getMessage("OBS.MenuItem_when_preview_scene_changed_event"));
        setProperty("kCI", 6);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        // The defaults are "equals" against an empty name, so until a scene is picked only an
        // empty scene name matches.
        setValue("kO", 1);
        setValue("kS", "");
    }

    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    @Override
    public void execute(StringMap key2V) {

    }

    @Override
    public String getType() {
        return actionType;
    }

    @Override
    public int runAction(Config event, Page currentPage, int c, int r, StringMap elements, ClientConnection connection) {
        if (event instanceof ObsSceneEvent preview) {
            String incoming = preview.getSceneName();
            // A null scene name never matches, under either option.
            if (incoming != null) {
                String target = (String) getValue2("kS");
                // Options other than 1 and 2 fall through to 2. Example: incoming "Scene 2"
                // against target "scene 2" with option 2 counts as equal, so the result is 2.
                int compareOption = (int) getValue2("kO");
                if (compareOption == 1) {
                    if (incoming.equalsIgnoreCase(target)) {
                        return 1;
                    }
                } else if (compareOption == 2) {
                    if (!incoming.equalsIgnoreCase(target)) {
                        return 1;
                    }
                }
            }
        }
        return 2;
    }

    /**
     * Stays null until createLabelPane runs, which is why refreshSceneControl checks it first.
     */
    private DropdownField sceneControl;

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        ArrayList<ChoiceItem> choices = new ArrayList<>();
        choices.add(new ChoiceItem(1, Messages.getMessage("LogicEventCustomStateAction.compare_option_equals")));
        choices.add(new ChoiceItem(2, Messages.getMessage("LogicEventCustomStateAction.compare_option_not_equals")));
        FormRow p = new FormRow(this);
        p.addLabel(1, Messages.getMessage("OnOBSPreviewSceneChangedEvent.prefix"));
        p.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((int) getValue2("kO"), choices),
                choices, v -> putValue("kO", ((ChoiceItem) v).getId()));
        // Each new row replaces sceneControl, so later dialog results update this chip.
        sceneControl = p.addChipField(3, (String) getValue2("kS"), f -> showSceneNameDialog());
        return p;
    }

    private void showSceneNameDialog() {
        // Colors come from the kColorIndex property, which the constructor sets to 0. The cast
        // needs that property to hold an Integer.
        String backGroundColor = Colors.fromFxColor(ThemeColors.colorAt((int) getProperty("kColorIndex")));
        String accentColor = Colors.fromFxColor(ThemeColors.altColorAt((int) getProperty("kColorIndex")));
        SelectorStage dialog = new SelectorStage(400, 200, backGroundColor, accentColor,
                ObsManager.getInstance().getSceneNames(), resultText -> {
                    // The value is stored first, so the chip shows what will be compared on the
                    // next event.
                    this.putValue("kS", resultText);
                    sceneControl.setDisplayText(resultText);
                });
        ThreadUtils.positionDialog(dialog, 400, 400, sceneControl);
        dialog.initOwner(MainStage.instance);
        dialog.show();
    }

    public String getSceneName() {
        return (String) getValue2("kS");
    }

    public void setSceneName(String name) {
        putValue("kS", name);
    }

    public int getCompareOption() {
        // The cast needs kO to hold an Integer, as the constructor and the compare combo store it.
        return (int) getValue2("kO");
    }

    public void refreshSceneControl() {
        if (sceneControl != null) {
            sceneControl.setDisplayText(getSceneName());
        }
    }
}
