/*
 * Stores one audio source and a mute state, and when executed asks the Streamlabs controller
 * singleton to mute or unmute that source by its resource id. The state round-trips through JSON,
 * and getName2 builds the display name from it. buildRow makes an editor row with a mute combo and
 * an audio-source combo; their handlers write the user's choices straight back into audioSource
 * and muteState, which the next execute or toJson then reads.
 */
package app.resource.tree.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.resource.tree.AudioSource;
import app.resource.tree.StreamlabsController;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action that mutes or unmutes one audio source through StreamlabsController and builds a two-combo editor
 * row.
 */
public class SourceMuteAction extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN;
	
	
		static {
					IS_ALLOWED_IN = new HashSet<Integer>();
					IS_ALLOWED_IN.add(0);
					IS_ALLOWED_IN.add(1);
					IS_ALLOWED_IN.add(5);
					IS_ALLOWED_IN.add(4);
				}
	

	private AudioSource audioSource = new AudioSource();
	
	/**
	 * Package-private so AudioSourceHandler can read the selection; buildRow creates it, so it
	 * stays null until a row is built.
	 */
	ComboBox<AudioSource> audioCombo;
    ComboBox<String> muteCombo = new ComboBox<String>();
	
	// 1 = mute, 2 = unmute
	private int muteState = 2;

	public SourceMuteAction() {
		
		setProperty("link_ref", "sldesktop-mute-volume");
	
	}
	
	@Override
	public void execute(StringMap menu) {
		// Only state 2 unmutes; state 1 and any other stored value, such as 3, send muted as true.
		boolean muted = true;
		if (muteState == 2 ) {
			muted = false;
		}
		StreamlabsController.getInstance().setSourceMuted(audioSource.getResourceId(), muted);
		
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		// KEY_TYPE tags the JSON with this action's type name and kIEn holds the enabled flag;
		// loadJson reads the same keys back.
		json.put("KEY_TYPE", "SLOBS_TOGGLE_SOURCE_MUTE_ACTION");
		json.put("kIEn", isEnabled());
		json.put("KEY_SOURCE", audioSource.toJson());
		json.put("KEY_STATE", muteState);
		return json;
	}

	@Override
	public void loadJson(String jsonValues) {
		
		JSONObject json = new JSONObject(jsonValues);
		// Each key is read only when present, so a missing key keeps the current value instead of
		// resetting it.
		if (json.has("KEY_SOURCE")) {
			// KEY_SOURCE may be a plain string, read by the legacy parser, or a JSON object as
			// written by toJson.
			if (json.get("KEY_SOURCE") instanceof String) {
				audioSource = AudioSource.parseLegacyJson(json.getString("KEY_SOURCE"));
			} else {
				audioSource = AudioSource.fromJson(json.getJSONObject("KEY_SOURCE"));
			}
			
		}
		
		if (json.has("KEY_STATE")) {
			muteState = json.getInt("KEY_STATE"); 
		}
		if (json.has("kIEn")) {
			setEnabled(json.optBoolean("kIEn", true));
		}
	}

	

	@Override
	public String getLegacyName() {
		return "["+getTitle()+"] "+ getName2();
	}
	
	
	
	
	@Override
	public String getTitle() {
		return "Streamlabs Desktop Volume";
	}

	@Override
	public String getName2() {
		String name = "";
		
		// State 1 reads Mute, 2 reads Unmute, and any other number reads Toggle Mute, each
		// followed by the source's name.
		if (muteState == 1) {
			name= "Mute "+audioSource.getName();
		} else if (muteState == 2) {
			name= "Unmute "+audioSource.getName();
		} else {
			name= "Toggle Mute "+audioSource.getName();
		}
		return name;
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(19);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(19);
	}

	public void setAudioSource(AudioSource audioSource) {
		this.audioSource = audioSource;
	}
	
	public int getMuteState() {
		return muteState;
	}
	
	
	/**
	 * Any int is stored as given; execute treats every value other than 2 as mute.
	 */
	public void setMuteState(int state){
		this.muteState = state;
	}
	
	
	@Override
	public boolean isEdit() {
		return false;
	}
	
	/**
	 * Lays out the mute combo, an audio-source label and the audio combo left to right; only
	 * marginTop and marginBottom are used, as vertical margins on all three parts.
	 */
	public HBox buildRow(int w, int marginTop,int marginBottom, int r,int extra) {
		
		String mainColor = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        
        
        HBox hbox = new HBox(0);
        StackPane pnStateCombo = new StackPane();	
        pnStateCombo.setStyle("-fx-background-color: "+mainColor+";"+"\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
        muteCombo = new ComboBox<String>();
        muteCombo.setStyle("-fx-background-color: "+altColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        muteCombo.setCellFactory(lv -> new MuteStateCell(this,altColor));
        muteCombo.setOnAction(new MuteStateHandler(this));
        
        // Setting the value after setOnAction fires MuteStateHandler, since a ComboBox fires an
        // action when its value changes; state 1 shows and keeps mute, while any other state shows
        // unmute and is stored back as 2.
        if (getMuteState() == 1) {
        	muteCombo.setValue(Messages.getMessage("General.mute"));
        } else {
        	muteCombo.setValue(Messages.getMessage("General.unmute"));
        }
        
        muteCombo.getItems().add(Messages.getMessage("General.mute"));
        muteCombo.getItems().add(Messages.getMessage("General.unmute"));
        pnStateCombo.getChildren().add(muteCombo);
        hbox.getChildren().add(pnStateCombo);
    
        Label lblAudio = new Label(Messages.getMessage("SlobsToggleMuteVolumeAction.audio_source_prefix"));
        lblAudio.setStyle("-fx-background-color: "+mainColor+";-fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
        hbox.getChildren().add(lblAudio);
        StackPane pnAudioCombo = new StackPane();	
        pnAudioCombo.setStyle("-fx-background-color: "+mainColor+";"+"\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        audioCombo = new ComboBox<AudioSource>();
        audioCombo.setStyle("-fx-background-color: "+altColor+";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        audioCombo.setCellFactory(lv -> new AudioSourceCell(this,altColor));
        audioCombo.setOnAction(new AudioSourceHandler(this));
       
        // The stored source is selected first and the controller's current audio sources are added
        // after, so a source the controller no longer lists still shows as the value.
        audioCombo.setValue(audioSource);
        audioCombo.getItems().addAll(StreamlabsController.getInstance().getAudioSources());
       
        pnAudioCombo.getChildren().add(audioCombo);
        hbox.getChildren().add(pnAudioCombo);
		
        HBox.setMargin(lblAudio, new Insets(marginTop, 0, marginBottom,0));
		HBox.setMargin(pnAudioCombo, new Insets(marginTop, 0, marginBottom,0));
        HBox.setMargin(pnStateCombo, new Insets(marginTop, 0, marginBottom,0));
	
return hbox;
		
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildRow(w, marginTop, marginBottom,r,extra);
	}
	
	
}
