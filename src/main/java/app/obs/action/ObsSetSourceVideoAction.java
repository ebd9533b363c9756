/*
 * Defines an action that points a chosen OBS source at a video path. The constructor seeds the
 * properties and empty "kS" (source name) and "kT" (path) values. createLabelPane builds a form
 * row whose dropdown and selector write the user's picks back into those values. execute reads
 * them, resolves placeholders in the path against the variable map, and hands the result to the
 * named source.
 */
package app.obs.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.obs2.ObsSource;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsSetSourceVideoAction extends Action2 {

    /**
     * Integer context codes in which this action may be used; the static block below fills it
     * once, and all instances share it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Default constructor for ObsSetSourceVideoAction.
     * Initializes the action's properties and default values.
     */
    public ObsSetSourceVideoAction() {
        this.setProperty("kActionType", "OBS_SET_SOURCE_VIDEO");
        this.setProperty("kName", Messages.getMessage("ObsAction.title_set_source_video"));
        this.setProperty("kMN", Messages.getMessage("ObsAction.title_set_source_video"));


        this.setProperty("kCI",6);
        this.setProperty("kColorIndex",9);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);

        this.setProperty("orderNr",24);
        this.setProperty("link_ref", "obs-set-source-video");

        // Both values start as empty strings, so the String casts in execute and createLabelPane
        // have a value to read before the user picks anything.
        setValue("kS", "");
        setValue("kT", "");
    }

    @Override
    public void execute(StringMap varMap) {
        // The path is resolved against varMap on every run, so one action can target a different
        // file on each call.
        String sourceVideoPath = StateManager.resolvePlaceholders((String) getValue2("kT"),varMap);
        ObsSource source=ObsManager.getInstance().findSourceOrScene((String) getValue2("kS"));
        source.setVideo(sourceVideoPath);
    }

    /**
     * Creates the label-part of the component group for an action.
     */
    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // A new FormRow is built on every call and replaces any row already held in owner.
        owner = new FormRow(this);

        // Source selection
        owner.addLabel(1, Messages.getMessage("ObsSetSourceImageAction.source_prefix"));
        // Only names of sources of kind "video" are offered, and each pick is written straight to
        // "kS".
        owner.addListEditor(2, (String) getValue2("kS"), ObsManager.getInstance().getSourceNamesByKind("video"), newVal ->putValue("kS",(String) newVal));

        owner.addLabel(2, Messages.getMessage("ObsSetSourceVideoAction.video_prefix"));
        // The selector starts from the stored path and writes every pick back to "kT".
        owner.addSelector(3,(String) getValue2("kT"),null,
                val-> putValue("kT",(String) val),
                1);

        return owner;
    }
}
