package app.obs.action;

import app.core.controls.FormRow;
import app.core.controls.HeightListener;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.ui.DropdownField;
import app.core.ui.InlineTextArea;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.StageControls;
import app.util.StateManager;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * Action that pushes placeholder-resolved text into the OBS source named by kS; kT holds the text
 * template.
 */
public class ObsSetSourceTextAction extends Action2 {
    /**
     * Context codes in which this action may be used, filled once by the static block below.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    // Register allowed contexts
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // UI references
    private Label sourceLabel;
    private Label textLabel;
    private InlineTextArea textValueBox;

    /**
     * Last height given to applyOffset. It is kept so that a later createLabelPane call restores
     * the height the user expanded to.
     */
    private int yOffset = 27;   // default starting offset

    /**
     * Default constructor for ObsSetSourceTextAction.
     * Initializes the action's properties and default values.
     */
    public ObsSetSourceTextAction() {
        setProperty("kActionType", "OBS_SET_SOURCE_TEXT");
        setProperty("kName", Messages.getMessage("ObsAction.title_set_source_text"));
        setProperty("kMN", Messages.getMessage("ObsAction.title_set_source_text"));

        setProperty("kCI", 6);
        setProperty("kColorIndex", 9);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);

        setProperty("orderNr", 23);
        setProperty("link_ref", "set-source-text");

        // Both values start as empty strings, so the String casts in execute and createLabelPane
        // have something to read on a new action.
        setValue("kS", "");
        setValue("kT", "");
    }

    /**
     * Executes the set text operation on the selected OBS text source.
     *
     * @param varMap Variable map used to resolve placeholders in the text.
     */
    @Override
    public void execute(StringMap varMap) {
        // Placeholders are resolved on every run, so the stored kT template itself never changes.
        String substitutedText = StateManager.resolvePlaceholders((String) getValue2("kT"), varMap);
        ObsManager.getInstance().findSourceOrScene((String) getValue2("kS")).pushText(substitutedText);
    }

    /**
     * Creates the label-part of the component group for an action.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        // The row is built only once per action. Later calls reuse it and just reapply the stored
        // height.
        if (owner != null) {
            applyOffset(yOffset);
            return owner;
        }

        owner = new FormRow(this);

        // Source prefix label
        sourceLabel = owner.addLabel(
                1,
                Messages.getMessage("ObsSetSourceTextAction.source_prefix")
        );

        // Source list editor
        DropdownField sourceBox = owner.addListEditor(
                2,
                (String) getValue2("kS"),
                ObsManager.getInstance().getSourceNames(),
                newVal -> putValue("kS", (String) newVal)
        );

        // Align the source box at the top center
        if (sourceBox.getParent() != null && sourceBox.getParent() instanceof StackPane) {
            ((StackPane) sourceBox.getParent()).setAlignment(Pos.TOP_CENTER);
            StackPane.setMargin(sourceBox, new Insets(5,0,0,0));
        }

        // Text prefix label
        textLabel = owner.addLabel(
                2,
                Messages.getMessage("ObsSetSourceTextAction.text_prefix")
        );

        // Text value box (expandable)
        HBox boxWithScroll = owner.addExpandableField(
                3,
                (String) getValue2("kT"),
                newVal -> putValue("kT", newVal),
                (HeightListener) offset -> applyOffset(offset),  // update height dynamically
                true
        );

        // InlineTextArea reference
        if (boxWithScroll instanceof InlineTextArea) {
            textValueBox = (InlineTextArea) boxWithScroll;
        }

        // Ensure label heights
        if (textLabel != null) {
            // The +3 is based on the current height, which is 0 before the first JavaFX layout.
            // These heights are overridden once applyOffset runs.
            StageControls.setControlHeight(textLabel, (int) textLabel.getHeight() + 3);
        }
        if (sourceLabel != null) {
            StageControls.setControlHeight(sourceLabel, (int) sourceLabel.getHeight() + 3);
        }

        // This is deferred to a later FX pulse so the text area is in the scene first. Reapplying
        // yOffset then overrides the +3 heights set above.
        Platform.runLater(() -> {
            if (textValueBox != null) {
                textValueBox.hideScrollBars();
                applyOffset(yOffset);
            }
        });

        return owner;
    }

    /**
     * Apply a height offset to key UI components dynamically.
     *
     * @param newOffset The new height in pixels.
     */
    private void applyOffset(int newOffset) {
        if (textLabel != null) {
            // Labels stay 13 px taller than the text box. For example, offset 27 gives labels 40
            // px and the box 27 px.
            StageControls.setControlHeight(textLabel, newOffset + 13);
        }
        if (sourceLabel != null) {
            StageControls.setControlHeight(sourceLabel, newOffset + 13);
        }
        if (textValueBox != null) {
            StageControls.setPaneHeight(textValueBox, newOffset);
        }
        // The offset is stored after applying it, so a reused row comes back at this height.
        this.yOffset = newOffset;
    }
}
