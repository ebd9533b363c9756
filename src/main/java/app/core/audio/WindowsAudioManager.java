/*
 * Keeps the lists of audio output and input devices and turns each reported device into named
 * states for its volume and mute status. loadOutputs and loadInputs each take a JSON array of
 * devices, rebuild their list, register states with StateSystem and pass a freshly built group
 * tree to StateRegistry. The setters later update those same state ids and connector names when a
 * device changes. State ids come from the device's display name, while the setters find devices by
 * id, so a setter only has effect after the matching load has listed that device. A device flagged
 * as default also feeds a separate Main volume state and a Default mute state.
 */
package app.core.audio;

import app.core.variables.DynamicVariable;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.state.AppStates;
import app.core.state.StateDefinition;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.util.EventBusHolder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WindowsAudioManager {

    private static WindowsAudioManager instance;
    /**
     * These hold the devices from the latest load, plus the Main pseudo source added for a default
     * device. getOutputs and getInputs return these lists themselves.
     */
    private ArrayList<AudioSource> outputs = new ArrayList<>();
    private ArrayList<AudioSource> inputs = new ArrayList<>();
    private boolean loaded = false;
    /**
     * Holds the id of the last default device seen in a load. It is not cleared when a later load
     * has no default.
     */
    private String defaultOutputId = "";
    private String defaultInputId = "";

    /**
     * The second null check inside the class lock means concurrent first calls construct only one
     * instance.
     */
    public static WindowsAudioManager getInstance(){
        if(instance == null){
            synchronized(WindowsAudioManager.class){
                if(instance == null) {
                    instance = new WindowsAudioManager();
                }
            }
        }
        return instance;
    }

    private WindowsAudioManager(){
        // The manager subscribes itself to the shared event bus as soon as it is built.
        EventBusHolder.getBus().register(this);
    }

    /**
     * Rebuilds the output list and its state tree from an array such as
     * [{"deviceId":"a1","deviceName":"Desk
     * Speakers","vol":0.5,"ismuted":false,"isDefaultDevice":true}]. Entries lacking deviceId or
     * deviceName are skipped, and the parse throws on text that is not a JSON array.
     */
    public void loadOutputs(String json){

        Group root = new Group(Messages.getMessage("WindowsAudio.cat_windows_audio_source_out"));
        Group volume = new Group(Messages.getMessage("WindowsAudio.cat_audio_volume"));
        Group mutes = new Group(Messages.getMessage("WindowsAudio.cat_audio_mute_states"));
        root.addSubgroup(volume);
        root.addSubgroup(mutes);

        // Clearing first means a device missing from the new list can no longer be found by the
        // setters.
        outputs.clear();
        JSONArray raw = new JSONArray(json);
        for(int i = 0; i < raw.length(); i++){
            JSONObject o = raw.getJSONObject(i);
            if(o == null){
                continue;
            }
            if(o.has("deviceName") && o.has("deviceId")){
                //Sources
                String deviceId = o.getString("deviceId");
                String deviceName = o.getString("deviceName");
                AudioSource source = new AudioSource(deviceId, deviceName);
                outputs.add(source);

                // 30 is the volume shown when the entry has no vol key; in that case no connector
                // is set.
                int val = 30;
                if(o.has("vol")){
                    //Sources
                    double volAmt = o.getDouble("vol") * 100;
                    StateSystem.getInstance().setNumericAndConnect("connectorWinSourceVolume"+source.getName(), volAmt, true);
                    val = (int)volAmt;

                    if(o.optBoolean("isDefaultDevice", false)) {
                        // Suffix 0 marks the output default and loadInputs uses 1, matching the
                        // mode values of setDefaultVolume.
                        StateSystem.getInstance().setNumericAndConnect("connectorWinDefaultVolume0", volAmt, true);
                    }
                }

                StateDefinition rec = new StateDefinition("(Windows Audio Source OUT) - "+source.getName(), source.getName() + " "+ Messages.getMessage("AddPlayAudioActionFrame.label_audio_volume").replace(":", "").trim());
                rec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_out"));
                rec.type = 1;
                // Spaces are removed from the name only for the code, so Desk Speakers becomes
                // $AudioOutVolume{DeskSpeakers} while the id keeps the space.
                rec.code = "$AudioOutVolume{" + source.getName().replace(" ","").trim() + "}";
                // The state is registered with "0" and then set to val, so it shows the reported
                // volume or the 30 fallback.
                StateSystem.getInstance().addState(rec, "0");
                StateSystem.getInstance().setState(rec.id, ""+val);
                volume.addItem(DynamicVariable.fromRecord(rec));

                if(o.optBoolean("isDefaultDevice", false)){
                    // The default device gets a second volume state under the fixed id
                    // MainAudioOutVolume, which setDefaultVolume updates for mode 0.
                    StateDefinition drec = new StateDefinition("MainAudioOutVolume", Messages.getMessage("AudioStates.Main_audio_output_volume"));
                    drec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_out"));
                    drec.type = 1;
                    drec.code = "$AudioOutVolume{Main}";
                    StateSystem.getInstance().addState(drec, "0");
                    StateSystem.getInstance().setState(drec.id, ""+val);
                    volume.addItem(DynamicVariable.fromRecord(drec));
                    defaultOutputId = deviceId;
                    // A pseudo source whose id is the state id is appended after the real device,
                    // so the list can hold more entries than the array had devices.
                    AudioSource s = new AudioSource("MainAudioOutVolume", Messages.getMessage("AudioStates.Main_audio_output_volume"));
                    outputs.add(s);
                }

                if(o.has("ismuted")){
                    //mutes
                    boolean isMuted = o.getBoolean("ismuted");
                    // Mute states are created only when ismuted is present, and getBoolean throws
                    // if its value is not a boolean.
                    String label = AppStates.unmutedLabel;
                    if(isMuted){
                        label = AppStates.mutedLabel;
                    }
                    // This write comes before the definition is added; the same label is written
                    // again after addState below.
                    StateSystem.getInstance().setState("(Windows Audio Source OUT isMuted) - "+source.getName(), label);

                    if(o.optBoolean("isDefaultDevice", false)) {
                        StateSystem.getInstance().setState("(Windows Audio Current OUT Mute State)", label);

                        StateDefinition defRec = new StateDefinition("(Windows Audio Current OUT Mute State)", Messages.getMessage("WindowsAudio.label_default_audio_out_mute_state"));
                        defRec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_out"));
                        defRec.code = "$AudioOutMute{Default}";
                        defRec.addOptions(AppStates.mutedLabel, AppStates.unmutedLabel);
                        StateSystem.getInstance().addState(defRec, "0");
                        StateSystem.getInstance().setState(defRec.id, label);
                        mutes.addItem(DynamicVariable.fromRecord(defRec));
                    }

                    StateDefinition muteRec = new StateDefinition("(Windows Audio Source OUT isMuted) - " + source.getName(), source.getName() + " " + Messages.getMessage("WindowsAudio.postfix_mute_state"));
                    muteRec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_out"));
                    muteRec.code = "$AudioOutMute{" + source.getName().replace(" ","").trim() + "}";
                    // Both mute states accept only the muted and unmuted labels from AppStates.
                    muteRec.addOptions(AppStates.mutedLabel, AppStates.unmutedLabel);
                    StateSystem.getInstance().addState(muteRec, "0");
                    StateSystem.getInstance().setState(muteRec.id, label);
                    mutes.addItem(DynamicVariable.fromRecord(muteRec));
                }

            }
        }

        //Prioritize main ones
        volume.prioritize(new String[]{Messages.getMessage("AudioStates.Main_audio_output_volume")});
        mutes.prioritize(new String[]{Messages.getMessage("WindowsAudio.label_default_audio_out_mute_state")});


        // The tree built in this call is passed to replaceRootGroup, so each load supplies a whole
        // new set of groups.
        StateRegistry.getInstance().replaceRootGroup(root);

    }

    /**
     * Mirrors loadOutputs for input devices, with the same keys and the 30 fallback. It uses IN in
     * the state ids, $AudioIn codes, MainAudioInVolume for the default device and connector suffix
     * 1.
     */
    public void loadInputs(String json){

        Group root = new Group(Messages.getMessage("WindowsAudio.cat_windows_audio_source_in"));
        Group volume = new Group(Messages.getMessage("WindowsAudio.cat_audio_volume"));
        Group mutes = new Group(Messages.getMessage("WindowsAudio.cat_audio_mute_states"));
        root.addSubgroup(volume);
        root.addSubgroup(mutes);

        inputs.clear();

        JSONArray raw = new JSONArray(json);
        for(int i = 0; i < raw.length(); i++){
            JSONObject o = raw.getJSONObject(i);
            if(o == null){
                continue;
            }
            if(o.has("deviceName") && o.has("deviceId")){
                //Sources
                String deviceId = o.getString("deviceId");
                String deviceName = o.getString("deviceName");
                AudioSource source = new AudioSource(deviceId, deviceName);
                inputs.add(source);

                int val = 30;
                if(o.has("vol")){
                    //Sources
                    double volAmt = o.getDouble("vol") * 100;
                    StateSystem.getInstance().setNumericAndConnect("connectorWinSourceVolume"+source.getName(), volAmt, true);
                    val = (int)volAmt;

                    if(o.optBoolean("isDefaultDevice", false)) {
                        StateSystem.getInstance().setNumericAndConnect("connectorWinDefaultVolume1", volAmt, true);
                    }
                }

                StateDefinition rec = new StateDefinition("(Windows Audio Source IN) - "+source.getName(), source.getName() + " " + Messages.getMessage("AddPlayAudioActionFrame.label_audio_volume").replace(":", "").trim());
                rec.type = 1;
                rec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_in"));
                rec.code = "$AudioInVolume{" + source.getName().replace(" ","").trim() + "}";
                StateSystem.getInstance().addState(rec, "0");
                StateSystem.getInstance().setState(rec.id, ""+val);
                volume.addItem(DynamicVariable.fromRecord(rec));

                if(o.optBoolean("isDefaultDevice", false)){
                    StateDefinition drec = new StateDefinition("MainAudioInVolume", Messages.getMessage("AudioStates.Main_audio_input_volume"));
                    drec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_in"));
                    drec.type = 1;
                    drec.code = "$AudioInVolume{Main}";
                    StateSystem.getInstance().addState(drec, "0");
                    StateSystem.getInstance().setState(drec.id, ""+val);
                    volume.addItem(DynamicVariable.fromRecord(drec));
                    // As with outputs, only the last default entry in the array is kept.
                    defaultInputId = deviceId;
                    AudioSource s = new AudioSource("MainAudioInVolume", Messages.getMessage("AudioStates.Main_audio_input_volume"));
                    inputs.add(s);
                }

                if(o.has("ismuted")){
                    //mutes
                    boolean isMuted = o.getBoolean("ismuted");
                    String label = AppStates.unmutedLabel;
                    if(isMuted){
                        label = AppStates.mutedLabel;
                    }
                    StateSystem.getInstance().setState("(Windows Audio Source IN isMuted) - "+source.getName(), label);

                    if(o.optBoolean("isDefaultDevice", false)) {
                        StateSystem.getInstance().setState("(Windows Audio Current IN Mute State)", label);
                        StateDefinition defRec = new StateDefinition("(Windows Audio Current IN Mute State)", Messages.getMessage("WindowsAudio.label_default_audio_in_mute_state"));
                        defRec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_in"));
                        defRec.addOptions(AppStates.mutedLabel, AppStates.unmutedLabel);
                        defRec.code = "$AudioInMute{Default}";
                        StateSystem.getInstance().addState(defRec, "0");
                        StateSystem.getInstance().setState(defRec.id, label);
                        mutes.addItem(DynamicVariable.fromRecord(defRec));
                    }

                    StateDefinition muteRec = new StateDefinition("(Windows Audio Source IN isMuted) - " + source.getName(), source.getName() + " " + Messages.getMessage("WindowsAudio.postfix_mute_state"));
                    muteRec.setGroup(Messages.getMessage("WindowsAudio.cat_windows_audio_source_in"));
                    muteRec.code = "$AudioInMute{" + source.getName().replace(" ","").trim() + "}";
                    muteRec.addOptions(AppStates.mutedLabel, AppStates.unmutedLabel);
                    StateSystem.getInstance().addState(muteRec, "0");
                    StateSystem.getInstance().setState(muteRec.id, label);
                    mutes.addItem(DynamicVariable.fromRecord(muteRec));
                }

            }
        }

        //Prioritize main ones
        volume.prioritize(new String[]{Messages.getMessage("AudioStates.Main_audio_input_volume")});
        mutes.prioritize(new String[]{Messages.getMessage("WindowsAudio.label_default_audio_in_mute_state")});

        StateRegistry.getInstance().replaceRootGroup(root);

    }

    /**
     * Matches ids case-insensitively and stops at the first hit, so an id present in both lists
     * only updates the output. vol is a fraction: 0.75 sets the connector to 75.0 and the state to
     * "75". An unknown id changes nothing.
     */
    public void setSourceVolume(String deviceId, double vol){
        //find source name, if available; outputs are checked first
        for(AudioSource a:outputs){
            if(a.getId().equalsIgnoreCase(deviceId)){
                StateSystem.getInstance().setNumericAndConnect("connectorWinSourceVolume"+a.getName(), vol*100, true);
                StateSystem.getInstance().setState("(Windows Audio Source OUT) - "+a.getName(), (((int)(vol*100)))+"");
                return;
            }
        }
        for(AudioSource a:inputs){
            if(a.getId().equalsIgnoreCase(deviceId)){
                StateSystem.getInstance().setNumericAndConnect("connectorWinSourceVolume"+a.getName(), vol*100, true);
                StateSystem.getInstance().setState("(Windows Audio Source IN) - "+a.getName(), (((int)(vol*100)))+"");
                return;
            }
        }
    }

    /**
     * Mode 0 updates the output states and any other value the input ones. The connector name
     * takes the mode number, so only 0 and 1 reach the connectors set during loading.
     */
    public void setDefaultVolume(int mode, double val){
        StateSystem.getInstance().setNumericAndConnect("connectorWinDefaultVolume"+mode, val*100, true);
        if(mode == 0) {
            StateSystem.getInstance().setState("MainAudioOutVolume", ((int) (val * 100)) + "");
        }else{
            StateSystem.getInstance().setState("MainAudioInVolume", ((int) (val * 100)) + "");
        }
    }

    public ArrayList<AudioSource> getOutputs() {
        return outputs;
    }

    public ArrayList<AudioSource> getInputs() {
        return inputs;
    }

    /**
     * Uses the same lookup as setSourceVolume and writes the muted or unmuted label from
     * AppStates; an unknown id is ignored.
     */
    public void setSourceMuted(String deviceId, boolean muted){
        //find source name, if available; outputs are checked first
        for(AudioSource a:outputs){
            if(a.getId().equalsIgnoreCase(deviceId)){
                StateSystem.getInstance().setState("(Windows Audio Source OUT isMuted) - "+a.getName(), muted?AppStates.mutedLabel:AppStates.unmutedLabel);
                return;
            }
        }
        for(AudioSource a:inputs){
            if(a.getId().equalsIgnoreCase(deviceId)){
                StateSystem.getInstance().setState("(Windows Audio Source IN isMuted) - "+a.getName(), muted?AppStates.mutedLabel:AppStates.unmutedLabel);
                return;
            }
        }
    }

    /**
     * Only mode 0 means output; every other mode writes the input's current mute state.
     */
    public void setDefaultMuted(int mode, boolean muted){
        if(mode == 0) {
            StateSystem.getInstance().setState("(Windows Audio Current OUT Mute State)", muted ? AppStates.mutedLabel : AppStates.unmutedLabel);
        }else {
            StateSystem.getInstance().setState("(Windows Audio Current IN Mute State)", muted ? AppStates.mutedLabel : AppStates.unmutedLabel);
        }
    }

    /**
     * Stays empty until a load sees a default device.
     */
    public String getDefaultOutputId() {
        return defaultOutputId;
    }

    public String getDefaultInputId() {
        return defaultInputId;
    }
}
