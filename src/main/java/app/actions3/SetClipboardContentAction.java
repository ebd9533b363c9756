/*
 * Copies a stored text to the system clipboard when run, after placeholder substitution. The text
 * lives in the kT value and is edited through an expandable field that writes each edit straight
 * back to kT. The field reports height changes to layoutParts, which resizes the prefix label and
 * the field together. layoutParts also remembers the last height in fieldHeight, so a pane built
 * later starts at that height.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.controls.HeightListener;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.ui.InlineTextArea;
import app.frames.Messages;
import app.util.StageControls;
import app.util.StateManager;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SetClipboardContentAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private Label prefixLabel;
    private InlineTextArea valueBox;
    /**
     * Last known field height in pixels, 27 until the field reports a change; layoutParts both
     * applies and updates it.
     */
    private int fieldHeight = 27;

    public SetClipboardContentAction() {
		super();
		this.setProperty("kActionType", "VALUE_TO_CLIPBOARD_ACTION");
		this.setProperty("kName", Messages.getMessage("TouchObjectFrame.MenuItem_set_clipboard_content"));
		this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_set_clipboard_content"));
		this.setProperty("kCI", 5002);
		this.setProperty("kColorIndex", 2);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kIsOnHoldReady", false);
		this.setProperty("link_ref", "set_clipboard_content");
        // data
        this.setValue("kT", "");
	}

    @Override
    public String getNameText(int row) {
        return "Set Clipboard content";
    }

    @Override
	public void execute(StringMap placeholders) {
        // Placeholders are resolved on the calling thread before the hand-off, so the lambda only
        // captures the finished string.
        String content = StateManager.resolvePlaceholders((String) this.getValue2("kT"), placeholders);
        // The JavaFX clipboard has to be used on the FX application thread, so the write is queued
        // with runLater and may land after execute returns.
        Platform.runLater(() -> {
            final Clipboard clipboard = Clipboard.getSystemClipboard();
            final ClipboardContent clipboardContent = new ClipboardContent();
            clipboardContent.putString(content);
            // setContent replaces whatever the clipboard held with this single plain-text entry.
            clipboard.setContent(clipboardContent);
        });
	}

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow formRow = new FormRow(this);
        // Setting title
		this.prefixLabel = formRow.addLabel(1, Messages.getMessage("SetClipboardContentAction.prefix"));
        final HBox fieldBox = formRow.addExpandableField(3, (String) this.getValue2("kT"),
                value -> this.putValue("kT", value),
                (HeightListener) height -> this.layoutParts(height),
                true
        );
        // valueBox stays null unless the returned field is an InlineTextArea, and layoutParts then
        // resizes only the label.
        if (fieldBox instanceof InlineTextArea) {
            this.valueBox = (InlineTextArea) fieldBox;
        }
        if (this.prefixLabel != null) {
            double currentHeight = this.prefixLabel.getHeight();
            StageControls.setNodeHeight(this.prefixLabel, (int)currentHeight + 3);
        }
        // With the default 27, the field gets height 27 and the label 40.
        this.layoutParts(this.fieldHeight);
        return formRow;
    }
    private void layoutParts(int fieldHeight) {
        // The label is kept 13 pixels taller than the field; the null checks let the height
        // listener run whether or not either node has been assigned yet.
        if (this.prefixLabel != null) {
            StageControls.setNodeHeight(this.prefixLabel, fieldHeight+13);
        }
        if (this.valueBox != null) {
            StageControls.setNodeHeight(this.valueBox, fieldHeight);
        }
        this.fieldHeight = fieldHeight;
    }
}
