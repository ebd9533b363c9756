/*
 * Fetches a Twitch profile image URL for a given user and writes it into a value the user picks,
 * either a run-local entry or a global state. The target value is stored as StateDef JSON under
 * kS, the user under kU and the image type under kIT. The form built in createLabelPane edits all
 * three, and the value itself is chosen through a ValuePicker popup. execute parses kS back,
 * resolves placeholders in kU, asks TwitchApi for the URL and routes the result by the form of the
 * state id.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.main.MainStage;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.Pane;

public class TwitchProfileImageUrlToValue extends Action2 {

    /**
     * Written into the kActionType property by the constructor.
     */
    public static String actionType = "TWITCH_USER_IMAGE_URL_TO_VALUE_ACTION";
    private DropdownField valueSelector = null;

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }


    public TwitchProfileImageUrlToValue() {
        setProperty("kActionType", actionType);
        setProperty("kName", "Streamer Profile Image url to Value");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_twitch_streamer_profile_image_url_to_value"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("kIsOnHoldReady", Boolean.valueOf(false));
        setProperty("link_ref", "twitch-streamer-image-url");
        // Seeds the target and user with empty strings and the image type with 0, so the String
        // and Integer casts in execute and createLabelPane find values of the expected types.
        this.setValue("kS", "");
        this.setValue("kU", "");
        this.setValue("kIT", 0);
    }

    @Override
    public void execute(StringMap data) {
        StateDef val = null;
        try {
            // A parse failure and a null result both stop execution with a logged error; the
            // suffixes 01 and 02 tell the two cases apart.
            val = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception e) {
            Logger.getInstance().logError("State System", "Cannot write Streamer Profile image url to an not existing Value (01)");
            return;
        }
        if (val == null) {
            Logger.getInstance().logError("State System", "Cannot write Streamer Profile image url to an not existing Value (02)");
            return;
        }
        // kIT is passed as the image type (0 normal, 1 offline, as offered in the form). kU has
        // its placeholders resolved first, so it may hold a template rather than a fixed user.
        String url = TwitchApi.getProfileImageUrl((Integer) getValue2("kIT"), StateManager.resolvePlaceholders((String) getValue2("kU"), data));
        // State ids containing $local{ are stored in the run data map under the full id; every
        // other id is written to the global StateSystem.
        if (val.getStateId().contains("$local{")) {
            // A null run data map is replaced by a new StringMap before storing.
            if (data == null) data = new StringMap();
            data.store(val.getStateId(), url);
        } else {
            StateSystem.getInstance().setState(val.getStateId(), url);
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is built once and cached in owner; later calls return that same pane.
        if (owner != null) return owner;

        ArrayList<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem(0, Messages.getMessage("ProfileImageType" + ".normal")));
        list.add(new ChoiceItem(1, Messages.getMessage("ProfileImageType" + ".offline")));

        StateDef selVal = null;
        try {
            // A missing or unparsable kS leaves selVal null, and the chip field then starts with
            // an empty label.
            selVal = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception e) {
            // no usable value stored yet, the selector stays empty
        }


        owner = new FormRow(this);
        owner.addLabel(1, Messages.getMessage("TwitchProfilePicUrlToValue.image_url_selector_prefix"));
        // The combo box is preselected from kIT through getImageTypeItem and writes the chosen id
        // back into kIT on change.
        owner.addComboBox(2, ChoiceItem.class, getImageTypeItem((Integer) getValue2("kIT")), list, (b) -> {
            putValue("kIT", ((ChoiceItem) b).getId());
        });


        owner.addLabel(2, Messages.getMessage("TwitchProfilePicUrlToValue.userid_prefix"));
        owner.addTextInput(2, (String) getValue2("kU"), (b) -> {
            putValue("kU", b);
        });


        owner.addLabel(2, Messages.getMessage("TwitchProfilePicUrlToValue.value_selector_prefix"));
        String valueDisplay = "";
        if (selVal != null) {
            valueDisplay = selVal.getPrettyName();
        }

        this.valueSelector = owner.addChipField(3, valueDisplay, (e) -> {
            openImagePicker();
        });
        return owner;
    }


    /**
     * Any type other than 1 maps to the normal item, so a stored 7 or a negative value shows as
     * normal.
     */
    private ChoiceItem getImageTypeItem(int type) {
        switch (type) {
            case 1:
                return new ChoiceItem(1, Messages.getMessage("ProfileImageType" + ".offline"));
            default:
                return new ChoiceItem(0, Messages.getMessage("ProfileImageType" + ".normal"));
        }
    }


    private void openImagePicker() {
        String color = Colors.fromFxColor(ThemeColors.getColor((Integer) getProperty("kColorIndex")));
        String color2 = Colors.fromFxColor(ThemeColors.getAltColor((Integer) getProperty("kColorIndex")));

        // On a selection the chosen StateDef is saved as JSON in kS, the chip shows its pretty
        // name, and updateLink is called with the current link.
        ValuePicker popup = new ValuePicker(400, 400, color, color2, true, (responseJson) -> {
            putValue("kS", responseJson.getStateDef().toJson().toString());
            String valueName = responseJson.getStateDef().getPrettyName();
            valueSelector.setDisplayText(valueName);
            updateLink(link);
        });

        ThreadUtils.showPopup(popup, 400, 400, valueSelector);
        popup.initOwner(MainStage.instance);
        popup.show();
    }


    /**
     * Returns null instead of throwing when kS is missing or is not valid StateDef JSON.
     */
    public StateDef getSelectedValue() {
        try {
            return StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception e) {
        }
        return null;
    }

    public void setSelectedValue(StateDef value) {
        putValue("kS", value.toJson().toString());
    }


    /**
     * Copies name, type and default from the value store into a freshly parsed copy and writes it
     * back to the stored json.
     */
    public void syncValueWithStore() {
        StateDef val = getSelectedValue();
        // Returns without changes when nothing is selected or the store does not know the id,
        // leaving kS as it was.
        if (val == null) return;
        StateDef v = ValueManager.getInstance().getValueById(val.getStateId());
        if (v == null) return;
        val.setPrettyName(v.getPrettyName());
        val.setType(v.getType());
        val.setDefaultValue(v.getDefaultValue());
        putValue("kS", val.toJson().toString());
    }
}
