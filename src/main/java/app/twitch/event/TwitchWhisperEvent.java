/*
 * Defines an event block that continues a chain when an incoming ChatCommandEvent carries the name
 * stored under kName, or any name when that text is "*". The stored text can hold placeholders,
 * which resolveTargetName expands through StateManager. runAction passes its variables for that
 * expansion, while getNameText passes null. createLabelPane shows a text input that writes each
 * edit back to kName, which runAction reads on its next call.
 */
package app.twitch.event;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.ChatCommandEvent;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TwitchWhisperEvent extends Action2 {
    
    public static String actionType = "TWITCH_ON_WHISPER_EVENT";
    
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }
    
    public TwitchWhisperEvent() {
        setProperty("kActionType", actionType);
        setProperty("kName", "Twitch On New Whisper");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_twitch_on_new_whisper"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 0);
        setProperty("kIsEvent", true);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        
        setProperty("link_ref", "twitch-when-new-whisper");
        
        // Starts empty until a name is typed into the form's text input.
        setValue("kName", "");
    }
    
    @Override
    public String getNameText(int returnType) {
        return Messages.getMessage("Twitch.event_label_on_new_whisper_from") + " " + resolveTargetName(null);
    }
    
    @Override
    public void execute(StringMap aliases) {
    }

    // Returns 1 to run forward, 2 to stop
    @Override
    public int runAction(Config config, Page objs, int w, int o, StringMap variables, ClientConnection conn) {
        
        if (config instanceof ChatCommandEvent) {
            // The value compared against the configured name is the event's getCommand result.
            String sender = ((ChatCommandEvent)config).getCommand();
            String compareTo = resolveTargetName(variables);

            // Only the resolved name is trimmed, so " * " also acts as the wildcard.
            if (compareTo.trim().equalsIgnoreCase("*")) {
                return 1;
            }

            else if (sender.equalsIgnoreCase(compareTo)) {
                // Otherwise the event's value must equal the resolved name case-insensitively and
                // without trimming. For example, "Alice" matches "alice" but not "alice ".
                return 1;
            }
        }
        
        // Configs that are not a ChatCommandEvent, and events whose name does not match, stop the
        // chain.
        return 2;
    }
    
    @Override
    public String getType() {
        return actionType;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        FormRow form = new FormRow(this);
        form.addLabel(1, Messages.getMessage("Twitch.event_label_on_new_whisper_from"));
        form.addTextInput(3, (String) getValue2("kName"), newText -> putValue("kName", (String) newText));
        
        return form;
    }
    
    public String resolveTargetName(StringMap variables) {
        String text = (String) getValue2("kName");
        // Placeholders in the stored text are expanded with the given variables, so the same kName
        // can resolve differently from one run to the next.
        return StateManager.resolvePlaceholders(text, variables);
    }
}
