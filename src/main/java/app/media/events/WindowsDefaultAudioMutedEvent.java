/*
 * Defines an event trigger for the mute state of the current default Windows audio output or
 * input, with no device to choose. kST holds the localized source type label and kMS the localized
 * muted or unmuted label, and the settings row edits both directly. runAction accepts the incoming
 * state change only when it arrives as the config argument. It returns 1 when matchesEvent finds a
 * state key for the selected type whose value equals kMS, and 2 otherwise.
 */
package app.media.events;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateAwarenessEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class WindowsDefaultAudioMutedEvent extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	};
	@Override
	public String getType() {
		return "ON_STATE_AWARENESS_CHANGE";
	}

	public WindowsDefaultAudioMutedEvent() {
		setProperty("kActionType", "ON_WINDOWS_DEFAULT_AUDIO_MUTE_EVENT");
		setProperty("kName", "Windows Default Audio Muted Event");
		setProperty("kMN", Messages.getMessage("Action.windows_default_audio_muted_event"));
		setProperty("kCI", 4);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "when_current_windows_audio_source_mute_state_changes");
		
		// Starts as output and muted; both values are the displayed labels, not codes.
		setValue("kST", Messages.getMessage("WindowsAudio.source_type_output"));
		setValue("kMS", AppStates.mutedLabel);
	}

	@Override
	public String getNameText(int index) {
		return "When Windows Default Audio "+((String)getValue2("kST")) +"  becomes " + ((String) getValue2("kMS"));
	}
	
	public HBox createSettingsBox(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<Object> sourceTypeData = new ArrayList<>();
		sourceTypeData.add(Messages.getMessage("WindowsAudio.source_type_output"));
		sourceTypeData.add(Messages.getMessage("WindowsAudio.source_type_input"));
		
		ArrayList<Object> muteStateData = new ArrayList<>();
		muteStateData.add(AppStates.mutedLabel);
		muteStateData.add(AppStates.unmutedLabel);

		FormRow h1 = new FormRow(this);

		// source type
		h1.addLabelWithFlag(1, Messages.getMessage("OnWindowsDefaultAudioSourceMuteEvent.prefix"), true);
		// No device list is loaded, because this trigger only follows the default device of the
		// chosen type.
		h1.addComboBox(2, String.class ,(String)this.getValue2("kST"), sourceTypeData, o->{
			this.putValue("kST", (String)o);
		});

		h1.addLabelWithFlag(2, Messages.getMessage("ObsSourceVisibilityAction.source_postfix"), true);
		h1.addComboBox(3, String.class ,(String)this.getValue2("kMS"), muteStateData, o->{
			this.putValue("kMS", (String)o);
		});

		return h1;
	}

	@Override
	public void execute(StringMap args) {
		
	}

	@Override
	public int runAction(Config config, Page page, int position, int reason, StringMap customText,
			ClientConnection cnn) {
		StateAwarenessEvent stateAwarenessEvent = null;
		// Any config that is not a StateAwarenessEvent, null included, gives 2 without calling
		// matchesEvent.
		if(config instanceof StateAwarenessEvent) {
			stateAwarenessEvent = (StateAwarenessEvent)config;
		}
		boolean canRun = stateAwarenessEvent != null && matchesEvent((StateAwarenessEvent) config);
		if(canRun) {
			return 1;
		}
		return 2;
	}

	public boolean matchesEvent(StateAwarenessEvent event) {
		String stateType = (String) getValue2("kST");
		String state = (String) getValue2("kMS");
		
		// Only the output label selects the OUT key; any other kST, compared ignoring case, checks
		// the IN key.
		if(stateType.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_output"))) {
			// The key only has to contain the marker, and the value must equal kMS ignoring case.
			// For example, an OUT key whose value is the muted label in any letter case matches an
			// output trigger set to muted.
			if(event.getStateKey().contains("(Windows Audio Current OUT Mute State)")) {
				return event.getStateValue().equalsIgnoreCase(state);
				
			}
			
		}else {
			if(event.getStateKey().contains("(Windows Audio Current IN Mute State)")) {
				return event.getStateValue().equalsIgnoreCase(state);
			}
		}

		// A key of the other type, or of an unrelated state, falls through to false.
		return false;
	}

	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The label pane is the settings row itself.
		return this.createSettingsBox(w, marginTop, marginBottom, r, extra);
	}

	
}
