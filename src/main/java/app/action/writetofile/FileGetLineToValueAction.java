/*
 * Reads one line of a file by its number and stores it in a chosen value when the action runs, and
 * builds a form row for editing. Settings live in the inherited value map: kF holds the raw file
 * path, kS the target value as a StateDef serialized to JSON, and kC the line number as text. The
 * path and the line number may both contain placeholders resolved against the run's map. execute
 * checks each setting in turn, logging and returning at the first problem, so nothing is stored
 * unless every step succeeds. The value picker, getValue, setValue and syncValue all work through
 * the JSON in kS.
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

public class FileGetLineToValueAction extends Action2 {
    public static String actionType =  "FILEIO_FILE_GET_LINE";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    /**
     * Created by createLabelPane. showValueSelector positions the picker next to it and updates
     * it, so the form must exist before the picker opens.
     */
    private DropdownField valuePicker = null;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public FileGetLineToValueAction() {
        super();
        setProperty("kActionType", actionType);
        setProperty("kName", "Get Line from File to Value");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_get_file_line"));
        setProperty("kCI", 16);
        setProperty("kColorIndex", 6);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "get_line_from_file");
        setProperty("orderNr", 7);
        // Defaults
        setValue("kF", "");
        setValue("kS", "");
        // The line number is kept as text so a placeholder can stand in for it. It is parsed only
        // at run time.
        setValue("kC", "1");
    }

    @Override
    public void execute(StringMap stringMap) {
        String filePath = (String) getValue2("kF");
        // Emptiness is tested before placeholders are resolved. A path that is only a placeholder
        // passes here even if it later resolves to empty.
        if (filePath == null || filePath.isEmpty()) {
            Logger.getInstance().logError("File Input/Output","Cannot retrieve line from file if it is not set, skipping action");
            return;
        }
        filePath = StateManager.resolvePlaceholders(filePath, stringMap);
        if (!new File(filePath).exists()) {
            Logger.getInstance().logError("File Input/Output","Cannot retrieve line from file if the file does not exist, skipping action");
              return;
        }

        StateDef state = null;
        try {
            // kS holds the whole StateDef as JSON, not only an id. Both a parse failure and a null
            // result stop the action, each with its own log message.
            state = StateDef.fromJson((String) getValue2("kS"));
        } catch (Exception e) {
            Logger.getInstance().logError("State System","Cannot retrieve line from file and store it in a Value if the Value is invalid.");
            return;
        }
        if (state == null) {
            Logger.getInstance().logError("State System","Cannot retrieve line from file and store it in a Value if the Value does not exist");
            return;
        }
        // Placeholders are resolved before parsing. For example, a kC that resolves to " 3 " is
        // trimmed and parsed to 3, while "3a" is logged and skipped.
        String lineRaw = StateManager.resolvePlaceholders((String) getValue2("kC"), stringMap);
        if (lineRaw == null || lineRaw.isBlank()) {
            Logger.getInstance().logError("State System","Cannot retrieve line from file if the line number is not a number (01)");
            return;
        }
        int line = 1;
        try {
            line = Integer.parseInt(lineRaw.trim());
        } catch (Exception ex) {
            Logger.getInstance().logError("State System","Cannot retrieve line from file if the line number is not a number (02)");
            return;
        }

        // A null result means the line could not be read. The number is passed on without a range
        // check, so zero or negative numbers are left to readLineAt.
        String result = FileUtil.readLineAt(filePath, line);
        if (result != null) {
            // Ids containing "$local{" are stored in the run's map, which is created when none was
            // passed. All other ids go to the global state system.
            if (state.getStateId().contains("$local{")) {
                if (stringMap == null) {
                    stringMap = new StringMap();
                }
                stringMap.store(state.getStateId(), result);
            } else {
                StateSystem.getInstance().setState(state.getStateId(), result);
            }
        } else {
            Logger.getInstance().logError("State System","Cannot retrieve line from file. Failed getting the line number. Line number may not exist in file or something else went wrong.");
        }
    }

    @Override
    public String getDefaultName() {
        // Never throws: an unparsable kS falls back to "unknown". The line number is resolved with
        // no run map, while the path is shown raw.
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
        String line = StateManager.resolvePlaceholders((String) getValue2("kC"), null);
        return "Retrieve line <" + line + "> from file '" + filePath + "' and store in " + valueName;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is built once and cached in owner. Later calls return it and ignore the size
        // arguments.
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
        owner.addLabel(1, Messages.getMessage("FileGetLineToValueAction.label_get_line"));
        // Each input writes straight back to its key with no validation. The line number is
        // checked only in execute.
        owner.addMultilineInput(2, (String) getValue2("kC"), (inputText) -> putValue("kC", (String) inputText));
        owner.addLabel(2, Messages.getMessage("FileGetLineToValueAction.label_from_File"));
        ArrayList<String> filters = new ArrayList<>();
        filters.add("*.*");
        // The filter accepts any file, and the chosen path is stored in kF as given.
        owner.addSelector(2, (String) getValue2("kF"), filters, (filename) -> putValue("kF", (String) filename), 1);
        owner.addLabel(2, Messages.getMessage("FileGetLineToValueAction.label_and_store_it_in_value"));
        String valueName = "";
        if (value != null) {
            valueName = value.getPrettyName();
        }
        valuePicker = owner.addChipField(3, valueName, (event) -> {showValueSelector();});
        return owner;
    }

    /**
     * Reports whether this action targets the given value, comparing state ids without regard to
     * case. An empty kS gives false. Any exception, such as unparsable JSON, a null parse result
     * or a null selected, gives true.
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
     * Colors follow the kColorIndex property. On selection the full StateDef is written to kS as
     * JSON and the chip shows its pretty name. updateLink(link) is then called.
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
        // kS stores a serialized copy, so later changes to the passed object do not reach kS
        // unless setValue is called again.
        putValue("kS", value.toJson().toString());
    }

    /**
     * Copies name, type and default from the registry into a StateDef parsed afresh from kS and
     * writes it back to kS.
     */
    public void syncValue() {
        StateDef value = getValue();
        if (value != null) {
            // An id the registry does not know, or a kS that cannot be parsed, leaves kS
            // unchanged.
            StateDef realValue = ValueManager.getInstance().getValueById(value.getStateId());
            if (realValue != null) {
                value.setPrettyName(realValue.getPrettyName());
                value.setType(realValue.getType());
                value.setDefaultValue(realValue.getDefaultValue());
                setValue(value);
            }
        }
    }


}
