/*
 * Event action for application start-up that only displays a label. Its constructor fills the
 * properties marking it as an event that cannot be edited, and execute does nothing.
 * createLabelPane delegates to createHBox, which builds a single localized label row.
 */
package app.action.loaded;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Event action for when the application has finished loading; it is not editable.
 */
public class ApplicationLoadedEvent extends Action2 {

    /**
     * This set is public and mutable, and after class initialization it holds only the value 3.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(3);
    }

    public ApplicationLoadedEvent() {
        setProperty("kActionType", "APPLICATION_LOADED_EVENT");
        setProperty("kName", "On Touch Portal initialized");
        setProperty("kMN", Messages.getMessage("Action.utility_on_application_initialized"));
        setProperty("kCI", 5);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kISC", false);
    }

    @Override
    public String getNameText(int actionFormat) {
        return "When Touch Portal is loaded";
    }

    @Override
    public String getType() {
        return "APPLICATION_LOADED_EVENT";
    }

    /**
     * None of the five size or margin parameters are used, and the FormRow is returned as the
     * HBox.
     */
    public HBox createHBox(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow formRow = new FormRow(this);
        formRow.addLabelWithFlag(5, Messages.getMessage("OnApplicationLoadedEvent.action_label"), true);
        return formRow;
    }

    @Override
    public void execute(StringMap stringMap) {
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return createHBox(w, marginTop, marginBottom, r, extra);
    }
}
