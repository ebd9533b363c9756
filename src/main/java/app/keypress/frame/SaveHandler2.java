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

/**
 * Applies the frame's keys and duration to an edited action, or builds a new action and hands it
 * to the parent stage.
 */
class SaveHandler2 implements EventHandler<ActionEvent> {
    final KeyPressActionFrame2 frame;
    private final Stage stage;

    SaveHandler2(KeyPressActionFrame2 frame, Stage stage) {
        this.frame = frame;
        this.stage = stage;
    }

    public void save(ActionEvent event) {
        boolean durationOK = true;
        int duration = 0;
        try{
            // Any non-integer text, including an empty field, stops the save. Zero and negative
            // values pass.
            duration = Integer.parseInt(frame.durationField.getText());
        }catch(NumberFormatException ex){
            durationOK = false;
        }

        if (durationOK){
            if (frame.editMode){
                ((LowLevelKeyPressAction) frame.editedAction).setKeyStrokes(new ArrayList<KeyEntry>());
                for (KeyEntry entry : frame.selectedKeys){
                    ((LowLevelKeyPressAction) frame.editedAction).addKeyStroke(entry);
                }
                ((LowLevelKeyPressAction) frame.editedAction).setDuration(duration);
                ((LowLevelKeyPressAction) frame.editedAction).clearNodes();
                // A parent of any other type gets no notice of the change.
                if (stage instanceof ButtonEditorFrame){
                    ((ButtonEditorFrame) stage).undo();
                }else if (stage instanceof FlowEditorStage){
                    ((FlowEditorStage) stage).refresh();
                }
            }else{
                // Create a new action and hand it to the parent stage.
                LowLevelKeyPressAction kStroke = new LowLevelKeyPressAction();
                for (KeyEntry entry : frame.selectedKeys){
                    kStroke.addKeyStroke(entry);
                }
                kStroke.setDuration(duration);
                if (stage instanceof ButtonEditorFrame){
                    ((ButtonEditorFrame) stage).handleAction(kStroke, frame.insertIndex);
                }else if (stage instanceof FlowEditorStage){
                    ((FlowEditorStage) stage).addAction(kStroke);
                }
            }
            // Hidden only after a successful save; a bad duration keeps the frame open.
            frame.self.hide();
        }else{
            NotificationWindow.showError(frame, Messages.getMessage("AddKeyPressActionFrame.message_duration_invalid"));
        }
    }

    @Override
    public void handle(ActionEvent event) {
        save(event);
    }
}
