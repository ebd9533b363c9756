/*
 * Turns the frame's selections into a low-level key press action when save fires. It parses the
 * duration, then either rewrites the existing action in place or builds a new one. The result goes
 * to the parent stage, according to whether that stage is a button editor or a flow editor. A bad
 * duration shows an error and keeps the frame open.
 */
package app.keypress.frame;

import app.keyboard.KeyEntry;
import app.action.input.LowLevelKeyPressAction;
import app.core.dialogs.NotificationWindow;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class SaveHandler implements EventHandler<ActionEvent> {
    final KeyPressActionFrame owner;
    private final Stage stage;

    SaveHandler(KeyPressActionFrame owner, Stage stage) {
        this.owner = owner;
        this.stage = stage;
    }

    public void save(ActionEvent e) {

        // ok tracks only whether the duration parsed, so an empty key list still saves.
        boolean ok = true;
        int duration = 0;
        try {
            // Integer.parseInt rejects blank text, decimals and padding, so "100" passes while "
            // 100" and "1.5" fail. A negative value such as "-5" parses and goes through.
            duration = Integer.parseInt(owner.durationField.getText());
        } catch (NumberFormatException ignored) {
            ok = false;
        }

        if (ok) {
            // The key list is replaced from scratch and then refilled in selection order, so keys
            // removed from the selection do not linger.
            if (owner.editingExisting) {
                ((LowLevelKeyPressAction) owner.actionTarget).setKeyStrokes(new ArrayList<KeyEntry>());

                for (KeyEntry entry : owner.selectedActions) {
                    ((LowLevelKeyPressAction) owner.actionTarget).addKeyStroke(entry);
                }

                ((LowLevelKeyPressAction) owner.actionTarget).setDuration(duration);

                ((LowLevelKeyPressAction) owner.actionTarget).clearNodes();

                // A parent of any other type gets no notice, though the frame still closes.
                if (stage instanceof ButtonEditorFrame) {
                    ((ButtonEditorFrame) stage).undo();
                } else if (stage instanceof FlowEditorStage) {
                    ((FlowEditorStage) stage).refresh();
                }
            } else {
                // The new action receives the keys in selection order and the parsed duration.
                LowLevelKeyPressAction action = new LowLevelKeyPressAction();

                for (KeyEntry entry : owner.selectedActions) {
                    action.addKeyStroke(entry);
                }

                action.setDuration(duration);

                // Only the button editor receives actionIndex; the flow editor just gets the
                // action.
                if (stage instanceof ButtonEditorFrame) {
                    ((ButtonEditorFrame) stage).handleAction(action, owner.actionIndex);
                } else if (stage instanceof FlowEditorStage) {
                    ((FlowEditorStage) stage).addAction(action);
                }
            }
            // The frame closes only on this successful path.
            owner.self.hide();
        } else {
            NotificationWindow.showError(owner, Messages.getMessage("AddKeyPressActionFrame.message_duration_invalid"));
        }
    }

    @Override
    public void handle(ActionEvent event) {
        save(event);
    }
}
