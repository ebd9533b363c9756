/*
 * Lets the user pick a Windows audio output or input device and a mute mode. On execution it posts
 * an AudioSourceMuteEvent carrying the chosen device id, source type and mode on the event bus.
 * Stored values use codes: kSt holds the mode (0 toggle, 1 mute, 2 unmute), kSrcT the source type
 * (0 output, 1 input), kS the shown device name and kSi its id. The editor row turns these codes
 * into localized labels and parses them back. Choosing a device looks up its id in the list loaded
 * by refreshSources, so that list must be filled before names can map to ids.
 */
package app.media.actions;

import app.core.actions.Action2;
import app.core.audio.AudioSource;
import app.core.audio.WindowsAudioManager;
import app.core.audio.messages.AudioSourceMuteEvent;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.EventBusHolder;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.Pane;

public class WindowsAudioSourceMuteAction extends Action2 {
	public static String actionType = "OBS_WINDOWS_SOURCE_MUTE_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	};
	/**
	 * Devices loaded by the last refreshSources call. getSourceId searches only this list, which
	 * stays empty until the editor pane has been built.
	 */
	ArrayList<AudioSource> sources = new ArrayList<>();

	public WindowsAudioSourceMuteAction() {
		setProperty("kActionType", WindowsAudioSourceMuteAction.actionType);
		setProperty("kName", "Windows Audio Source Mute");
		setProperty("kMN", Messages.getMessage("Action.media_toggle_mute_windows_audio_source"));
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("link_ref", "media_toggle_mute_state_windows_audio_source");
		
		setValue("kS", "");
		setValue("kSi", "");
		// Both codes start at 0, meaning toggle and output.
		setValue("kSt", 0);
		setValue("kSrcT", 0);

	}

	@Override
	public void execute(StringMap f) {
		// The stored id, type and mode are posted as they are; the device is not looked up again
		// at this point.
		EventBusHolder.getBus().post(
				new AudioSourceMuteEvent((String) this.getValue2("kSi"),
				(Integer) this.getValue2("kSrcT"), (Integer) this.getValue2("kSt")));
	}

	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		
		ArrayList<Object> toggleStates = new ArrayList<>();
		toggleStates.add(Messages.getMessage("AddObsToggleVolumeMuteFrame.option_toggle_mute_state"));
		toggleStates.add(Messages.getMessage("General.mute"));
		toggleStates.add(Messages.getMessage("General.unmute"));
		
		ArrayList<Object> sourceTypeData = new ArrayList<>();
		sourceTypeData.add(Messages.getMessage("WindowsAudio.source_type_output"));
		sourceTypeData.add(Messages.getMessage("WindowsAudio.source_type_input"));

		FormRow h1 = new FormRow(this);
		// The combo box shows localized labels, so the stored integer becomes a label on the way
		// in and is parsed back on each selection.
		h1.addComboBox(1, String.class, getMuteStateLabel((int)this.getValue2("kSt")), toggleStates, o->{
			this.putValue("kSt", parseMuteState((String)o));
		});
		h1.addLabelWithFlag(2, Messages.getMessage("ToggleMuteWindowsAudioSource.source_prefix"),true);
		h1.addComboBox(2, String.class, getSourceTypeLabel((int)this.getValue2("kSrcT")), sourceTypeData, o->{
			this.putValue("kSrcT", parseSourceType((String)o));
			// Reloads the device list for the new type and blanks the device box, so a device of
			// the other type is not left on display.
			this.refreshSources();
			sourceComboBox.setValue("");
		});
		sourceComboBox = h1.addComboBox(3, String.class, this.getValue2("kS"), new ArrayList<>(), o->{
			// Null selections are ignored, so the stored device is kept while the box has no
			// value.
			if(o!=null) {
				this.putValue("kS", (String)o);
				// The id is resolved by name against the current list; a name that is not found
				// stores an empty id.
				this.putValue("kSi", this.getSourceId((String)o));	
			}
		});
		
		refreshSources();
		return h1;
	}
	
	/**
	 * Created empty here and replaced by the box that createLabelPane builds.
	 */
	ComboBox<Object> sourceComboBox = new ComboBox();;
	protected int parseMuteState(String value) {
		// Matching is case-insensitive against the localized labels. Any other text, including the
		// toggle label, gives 0.
		if(value.equalsIgnoreCase(Messages.getMessage("General.mute"))) {
			return 1;
		}else if(value.equalsIgnoreCase(Messages.getMessage("General.unmute"))) {
			return 2;
		}
		return 0;
	}

	private int parseSourceType(String value) {
		// Any text other than the input label, such as the output label, maps to 0.
		if(value.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_input"))) {
			return 1;
		}
		return 0;
	}

	protected void refreshSources() {
		if((Integer)getValue2("kSrcT")==1) {
			sources = WindowsAudioManager.getInstance().getInputs();
		}else {
			sources = WindowsAudioManager.getInstance().getOutputs();
		}
		
		// The devices are fetched on the calling thread, but the combo box is refilled on the
		// JavaFX application thread. The saved name kS is then reselected so the stored choice
		// stays visible.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				
				sourceComboBox.getItems().clear();
				for(AudioSource src :  sources) {
					sourceComboBox.getItems().add(src.getName());
				}
				
				String name = (String) getValue2("kS");
				if(name!=null) {
					sourceComboBox.setValue(name);
				}
			}
			
		});
	}

	protected  String getSourceId(String text) {
		for(AudioSource src :  sources) {
			// The first case-insensitive name match wins, so names that differ only in case
			// resolve to the earlier device.
			if(src.getName().equalsIgnoreCase(text)) {
				return src.getId();
			}
		}
		return "";
	}

	private String getMuteStateLabel(int muteState) {
		// The inverse of parseMuteState: any code other than 1 or 2 shows the toggle label.
		if(muteState==1) {
			return Messages.getMessage("General.mute");
		}else if(muteState==2) {
			return Messages.getMessage("General.unmute");
		}
		return Messages.getMessage("AddObsToggleVolumeMuteFrame.option_toggle_mute_state");
	}

	private String getSourceTypeLabel(int i) {
		if(i==1) {
			return Messages.getMessage("WindowsAudio.source_type_input");
		}
		return Messages.getMessage("WindowsAudio.source_type_output");
	}
	
}
