/*
 * Sets the URL of a source or scene named in its settings through ObsManager. The URL comes from a
 * text template whose placeholders are filled from the data passed to execute. The constructor
 * stores fixed action properties and starts both values, kS for the source name and kT for the URL
 * template, as empty strings. createLabelPane builds a FormRow whose dropdown and text input write
 * straight back into kS and kT, so execute always reads the latest input.
 */
package app.obs.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class SetSourceUrlAction extends Action2 {

    /**
     * Filled with four integer codes once, when the class loads.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private ComboBox<String> sourceCombo;

    public SetSourceUrlAction() {
        setProperty("kActionType", "OBS_SET_SOURCE_URL");
        setProperty("kName", Messages.getMessage("ObsAction.title_set_source_url"));
        setProperty("kMN", Messages.getMessage("ObsAction.title_set_source_url"));

        setProperty("kCI", 6);
        setProperty("kColorIndex", 9);

        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);

        setProperty("kIsOnHoldReady", false);

        setProperty("orderNr", 25);

        setProperty("link_ref", "obs-set-source-browser-url");

        // Both values start as empty strings, so the String casts on getValue2 have a value before
        // any edit.
        this.setValue("kS", "");
        this.setValue("kT", "");
    }

    @Override
    public void execute(StringMap data) {
        // Placeholders are resolved on every run, so one template can give a different URL for
        // each call's data.
        String url = StateManager.resolvePlaceholders((String) this.getValue2("kT"), data);

        // findSourceOrScene accepts either a source name or a scene name held in kS.
        ObsManager.getInstance().findSourceOrScene((String) this.getValue2("kS")).setUrl(url);
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Assigns the inherited owner field, so each call replaces the previous FormRow.
        owner = new FormRow(this);

        owner.addLabel(1, Messages.getMessage("ObsSetSourceBrowserUrlAction.source_prefix"));
        // Only sources of kind browser are offered, and a choice is written to kS at once.
        sourceCombo = owner.addComboBox(2, String.class, (String) this.getValue2("kS"), ObsManager.getInstance().getSourceNamesByKind("browser"), (value) ->
                this.putValue("kS", (String) value)
        );

        owner.addLabel(2, Messages.getMessage("ObsSetSourceBrowserUrlAction.source_prefix.text_prefix"));
        owner.addTextInput(3, (String) this.getValue2("kT"), (value) -> {
            this.putValue("kT", value);
        });

        return owner;
    }

}
