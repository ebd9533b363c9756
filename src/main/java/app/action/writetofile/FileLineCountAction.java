/*
 * Counts the lines of a file and stores the count, as text, in a chosen value when the action
 * runs, and builds a form row for editing. kF holds the raw path, which may contain placeholders
 * resolved against the run's map. kS holds the target value as a StateDef serialized to JSON.
 * execute checks the path, the file and the value in that order, logging and returning at the
 * first failure. The picker, getValue, setValue and syncValue all read or rewrite the JSON in kS,
 * and syncValue also refreshes the chip text when the form exists.
 */
package app.action.writetofile;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.FileUtil;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class FileLineCountAction extends Action2 {
    public static String actionType =  "FILEIO_FILE_LINE_COUNT";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Null until createLabelPane builds the form. syncValue skips the display update while it is
     * null.
     */
    private DropdownField valuePicker = null;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public FileLineCountAction() {
        super();
        setProperty("kActionType", actionType);
        setProperty("kName", "Get File Line Count");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_file_line_count_to_value"));
        setProperty("kCI", 16);
        setProperty("kColorIndex", 6);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "get_file_line_count");
        setProperty("orderNr", 6);
        // Defaults
        setValue("kF", "");
        setValue("kS", "");
    }

    @Override
    public void execute(StringMap stringMap) {
        String filePath = (String) getValue2("kF");
        // Emptiness is tested before placeholders are resolved, so a placeholder that resolves to
        // empty fails at the existence check instead.
        if (filePath == null || filePath.isEmpty()) {
            Logger.getInstance().logError("File Input/Output","Cannot retrieve line count from file if it is not set, skipping action");
            return;
        }
        filePath = StateManager.resolvePlaceholders(filePath, stringMap);
        if (!new File(filePath).exists()) {
            Logger.getInstance().logError("File Input/Output","Cannot retrieve line count from file if the file does not exist, skipping action");
              return;
        }

        StateDef state = null;
        try {
            // kS must parse to a StateDef. A parse failure and a null result are logged separately
            // and both stop the action.
            state = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception e) {
            Logger.getInstance().logError("State System","Cannot retrieve line count from file and store it in a Value as the value can not be retrieved");
            return;
        }
        if (state == null) {
            Logger.getInstance().logError("State System","Cannot retrieve line count from file and store it in a Value as the value does not exist");
            return;
        }

        // A result of -1 marks failure. Any other count is stored as its decimal string, for
        // example 42 becomes "42".
        int result = FileUtil.countLines(filePath);
        if (result == -1) {
            Logger.getInstance().logError("State System","Cannot retrieve line count from file due to an unknown error");
        } else if (state.getStateId().contains("$local{")) {
            if (stringMap == null) {
                stringMap = new StringMap();
            }
            stringMap.store(state.getStateId(), "" + result);
        } else {
            StateSystem.getInstance().setState(state.getStateId(), "" + result);
        }
    }

    @Override
    public String getDefaultName() {
        // The path is shown raw, without resolving placeholders. The value name falls back to
        // "unknown" when kS is empty or cannot be parsed.
        String filePath = (String) getValue2("kF");
        String valueName = "unknown";
        StateDef state = null;
        try {
            state = StateDef.fromJson((String) getValue2("kS"));
            if (state != null) {
                valueName = state.getPrettyName();
            }
        } catch (Exception ex) {
            // ignored
        }
        return "Retrieve line count from file '" + filePath + "' and store in " + valueName;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is built once and cached in owner. Later calls ignore their size arguments.
        if (owner != null) {
            return owner;
        }
        // Values
        StateDef value = null;
        try {
            value = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception ex) {
            // ignored
        }

        // Gui
        owner = new FormRow(this);
        owner.addLabel(1, Messages.getMessage("FileLineCountAction.label_get_line_count_from_file"));
        ArrayList<String> filters = new ArrayList<>();
        filters.add("*.*");
        // The filter accepts any file. The chosen path is written to kF as given, without
        // validation.
        owner.addSelector(2, (String) getValue2("kF"), filters, (filename) -> putValue("kF", (String) filename), 1);
        // Uses the message key defined for the get-line action, so both forms share the same
        // trailing label text.
        owner.addLabel(2, Messages.getMessage("FileGetLineToValueAction.label_and_store_it_in_value"));
        String valueName = "";
        if (value != null) {
            valueName = value.getPrettyName();
        }
        valuePicker = owner.addChipField(3, valueName, (event) -> {showValueSelector();});
        return owner;
    }

    /**
     * Reports whether this action targets the given value by comparing ids without regard to case.
     * An empty kS gives false. Any exception, including unparsable JSON or a null selected, gives
     * true.
     */
    public boolean getNodes(StateDef selected) {
        try {
            String select = (String) getValue2("kS");
            if (select == null || select.isBlank()) {
                return false;
            }
            StateDef def = StateDef.fromJson(select);
            String selFlags = def.getStateId();
            if (selFlags.equalsIgnoreCase(selected.getStateId())) {
                return true;
            }
        } catch (Exception ex) {
            return true;
        }
        return false;
    }

    /**
     * On selection the full StateDef is written to kS as JSON, the chip shows its pretty name and
     * updateLink(link) is called. The picker is positioned next to valuePicker, so the form must
     * already exist.
     */
    private void showValueSelector() {
        String color = Colors.fromFxColor(ThemeSchemes.getColor((int) getProperty("kColorIndex")));
        String altColor = Colors.fromFxColor(ThemeSchemes.getAltColor((int) getProperty("kColorIndex")));
        ValuePicker selector = new ValuePicker(400, 400, color, altColor, true, (value) -> {
            putValue("kS", value.getStateDef().toJson().toString());
            String valueStateName = value.getStateDef().getPrettyName();
            valuePicker.setDisplayText(valueStateName);
            updateLink(link);
        });
        ThreadUtils.positionNear(selector, 400, 400, valuePicker);
        selector.initOwner(MainStage.instance);
        selector.show();
    }

    /**
     * Returns null instead of throwing when kS cannot be parsed.
     */
    public StateDef getValue() {
        try {
            return StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception ex) {
            return null;
        }
    }

    public void setValue(StateDef value) {
        // kS stores a serialized copy, so later changes to the passed object are not seen until
        // setValue is called again.
        putValue("kS", value.toJson().toString());
    }

    /**
     * Refreshes the stored Value from the registry and rewrites kS with the refreshed copy.
     */
    public void syncValue() {
        StateDef value = getValue();
        if (value != null) {
            // Looks the value up by its state id. An unknown id or an unparsable kS leaves kS and
            // the chip unchanged.
            StateDef realValue = ValueManager.getInstance().getValueById(value.getStateId());
            if (realValue != null) {
                value.setPrettyName(realValue.getPrettyName());
                value.setType(realValue.getType());
                value.setDefaultValue(realValue.getDefaultValue());
                setValue(value);
                if (valuePicker != null) {
                    valuePicker.setDisplayText(value.getPrettyName());
                }
            }
        }
    }


}
