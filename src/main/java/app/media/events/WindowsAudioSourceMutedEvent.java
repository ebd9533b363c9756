/*
 * Defines an event trigger that fires when a named Windows audio output or input device reaches a
 * chosen mute state. Unlike the mute action, it stores localized text rather than codes: kST holds
 * the source type label, kMS the muted or unmuted label and kSrc the device name. runAction
 * receives the incoming state change as its config argument. It returns 1 when matchesEvent
 * accepts that change and 2 otherwise, while execute does nothing. The settings row fills its
 * device list from WindowsAudioManager according to the selected type.
 */
package app.media.events;

import app.core.actions.Action2;
import app.core.audio.AudioSource;
import app.core.audio.WindowsAudioManager;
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

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class WindowsAudioSourceMutedEvent extends Action2 {
	/**
	 * The codes here are 0, 1 and 3, where the media actions use 0, 1, 4 and 5.
	 */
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

	public WindowsAudioSourceMutedEvent() {
		setProperty("kActionType", "ON_WINDOWS_AUDIO_SOURCE_MUTE_EVENT");
		setProperty("kName", "Windows Audio Source Muted Event");
		setProperty("kMN", Messages.getMessage("Action.windows_audio_source_muted_event"));
		setProperty("kCI", 4);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "when_windows_audio_source_mute_state_changes");
		
		// Defaults to the output label, the muted label and an empty device name.
		setValue("kST", Messages.getMessage("WindowsAudio.source_type_output"));
		setValue("kMS", AppStates.mutedLabel);
		setValue("kSrc", "");
	}

	@Override
	public String getNameText(int index) {
		// For example, output, "Speakers" and muted give "When Windows Audio <output label>
		// Speakers becomes <muted label>".
		return "When Windows Audio "+((String)getValue2("kST")) +" "+((String)getValue2("kSrc"))+" becomes " + ((String) getValue2("kMS"));
	}
	private ComboBox<String> sourceTypeBox;
	ComboBox<String> sourceBox;
	
	public HBox createSettingsBox(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<String> sourceTypeData = new ArrayList<>();
		sourceTypeData.add(Messages.getMessage("WindowsAudio.source_type_output"));
		sourceTypeData.add(Messages.getMessage("WindowsAudio.source_type_input"));
		
		ArrayList<Object> muteStateData = new ArrayList<>();
		muteStateData.add(AppStates.mutedLabel);
		muteStateData.add(AppStates.unmutedLabel);

		FormRow h1 = new FormRow(this);

		// source type & source
		h1.addLabelWithFlag(1, Messages.getMessage("OnWindowsAudioSourceMuteEvent.prefix"), true);
		// This box must be assigned before refreshSources runs, because refreshSources reads its
		// value to choose between inputs and outputs.
		sourceTypeBox = h1.addComboBox(2, String.class ,(String)this.getValue2("kST"), sourceTypeData, o->{
			this.putValue("kST", (String)o);
			this.refreshSources();
		});
		
		sourceBox = h1.addComboBox(2, String.class ,(String)this.getValue2("kSrc"), new ArrayList<>(), o->{
			// Null is ignored, so rebuilding the device list does not erase the saved device name.
			if(o != null) {
				this.putValue("kSrc", (String)o);
			}
		});

		h1.addLabelWithFlag(2, Messages.getMessage("ObsSourceVisibilityAction.source_postfix"), true);
		h1.addComboBox(3, String.class ,(String)this.getValue2("kMS"), muteStateData, o->{
			this.putValue("kMS", (String)o);
		});

		// Runs after both boxes exist and fills the device box according to the selected source
		// type.
		refreshSources();
		return h1;
	}

	@Override
	public void execute(StringMap args) {
		
	}

	@Override
	public int runAction(Config config, Page page, int position, int reason, StringMap customText,
			ClientConnection cnn) {
		StateAwarenessEvent stateAwarenessEvent = null;
		// Only a StateAwarenessEvent passed as config can trigger. Any other config, null
		// included, yields 2 without calling matchesEvent.
		if(config instanceof StateAwarenessEvent) {
			stateAwarenessEvent = (StateAwarenessEvent)config;
		}
		boolean canRun = stateAwarenessEvent != null && matchesEvent((StateAwarenessEvent) config);
		if(canRun) {
			return 1;
		}
		return 2;
	}
	
	private void  refreshSources() {
		// The type is read from the combo box rather than from kST. Anything but the input label,
		// compared ignoring case, loads outputs.
		if(sourceTypeBox.getValue().equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_input"))) {
			sources = WindowsAudioManager.getInstance().getInputs();
		}else {
			sources = WindowsAudioManager.getInstance().getOutputs();
		}
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Unlike the mute action, this refresh does not reselect the saved device name
				// after the list is rebuilt.
				sourceBox.getItems().clear();
				for(AudioSource src :  sources) {
					sourceBox.getItems().add(src.getName());
				}
			}
			
		});
	}

	/**
	 * Device list from the last refresh, used here only to fill sourceBox.
	 */
	ArrayList<AudioSource> sources = new ArrayList<>();
	
	public boolean matchesEvent(StateAwarenessEvent event) {
		String stateType = (String) getValue2("kST");
		String state = (String) getValue2("kMS");
		String name =  (String) getValue2("kSrc");
		
		// Any kST other than the output label, compared ignoring case, is treated as input.
		if(stateType.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_output"))) {
			if(event.getStateKey().contains("(Windows Audio Source OUT isMuted) - ")) {
				// For example, the key "(Windows Audio Source OUT isMuted) - Speakers" loses its
				// prefix and is trimmed to "Speakers", which is compared with kSrc ignoring case.
				// The event value must then equal kMS, also ignoring case.
				String eventSourceName = event.getStateKey().replace("(Windows Audio Source OUT isMuted) - ", "").trim();
				if(eventSourceName.equalsIgnoreCase(name.trim())) {
					return event.getStateValue().equalsIgnoreCase(state);
				}
			}
			
		}else {
			// The same matching applies to input devices under the IN prefix, so an OUT key never
			// matches an input trigger.
			if(event.getStateKey().contains("(Windows Audio Source IN isMuted) - ")) {
				String eventSourceName = event.getStateKey().replace("(Windows Audio Source IN isMuted) - ", "").trim();
				if(eventSourceName.equalsIgnoreCase(name.trim())) {
					return event.getStateValue().equalsIgnoreCase(state);
				}
			}
		}

		return false;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return this.createSettingsBox(w, marginTop, marginBottom, r, extra);
	}
}
