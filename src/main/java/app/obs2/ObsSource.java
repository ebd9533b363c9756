/*
 * Represents one named OBS input and turns volume, mute, media, text, URL, image, video,
 * browser-refresh and filter actions into requests queued through the ObsManager singleton. Each
 * sending method first checks that the name is non-empty. It then uses one of two paths: a JSON
 * ObsMessage sent with sendRequestLater when ObsManager.isConnected() is true, or a legacy
 * ObsRequest sent with sendLegacyRequestLater otherwise. Volume is cached locally in decibels and
 * published to StateSystem as a percentage. volumeToPercent and percentToVolume convert between
 * the two by interpolating over ObsManager.dbLevels in steps of 12.5 percent. Subclasses supply
 * request creation, filter hooks, volume and mute queries, and scene visibility.
 */
package app.obs2;

import app.core.log.Logger;
import app.core.state.StateSystem;
import app.obs.items.ObsMessage;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class ObsSource {

    /**
     * Inner Variables
     **/
    private String name = "";
    /**
     * Set to "placeholder" by the one-argument constructor, and to the given kind otherwise.
     */
    private String kind = "";
    private String label = "";

    /**
     * Last known volume in decibels, starting at 0. It is written only by setVolumeDb and
     * setVolumeAmplitude, and adjustVolume reads it as the base for relative changes.
     */
    private double volumeDb = 0;
    private boolean enabled = false;

    private String text = "";
    /**
     * Protected so subclasses can read and change the same list that findFilter and addFilters
     * work on.
     */
    protected ArrayList<SourceFilter> filters = new ArrayList<>();

    /**
     * Subclasses provide the source-specific request building, filter hooks, volume and mute
     * queries and scene visibility operations.
     */
    protected abstract ObsRequest createRequest();
    /**
     * Called by subclasses' own logic; nothing in this class invokes these hooks or the request*
     * queries.
     */
    protected abstract void onFilterAdded(String filterName);
    protected abstract void onFilterRemoved(String filterName);
    protected abstract void requestVolume(boolean immediately);
    protected abstract void requestMuteState(boolean immediately);
    public abstract void toggleVisibility(String sceneName);
    public abstract void setVisibility(String sceneName, boolean visible);


    /**
     * Constructor
     **/
    public ObsSource(String sourceName) {
        name = sourceName;
        // Only the name is known here, so the label stays empty. Any later request works only if
        // sourceName is non-empty.
        kind = "placeholder";
        label = "";
    }

    /**
     * Constructor
     **/
    public ObsSource(String sourceName, String atKind, String atLabel) {
        name = sourceName;
        kind = atKind;
        label = atLabel;
    }

    /**
     * Return name upon toString()
     **/
    @Override
    public String toString() {
        return name;
    }

    /**
     * source: has name?
     **/
    protected boolean hasName() {
        // Every method that sends to OBS tests this first, so a source with an empty name logs an
        // error and sends nothing.
        return !name.isEmpty();
    }

    /**
     * volume: set volume
     **/
    public void setVolumePercent(double value) {
        // Verify source
        if (hasName()) {           
            ObsRequest request;
            // The same switch appears in each sender: isConnected() selects the JSON message form,
            // and false falls back to the legacy request form.
            if (ObsManager.getInstance().isConnected()) {
                JSONObject d = new JSONObject();
                d.put("inputName", name);
                // The argument is treated as a fraction and scaled to percent before conversion:
                // 0.5 becomes 50 percent, which percentToVolume turns into a decibel level from
                // ObsManager.dbLevels.
                d.put("inputVolumeDb", this.percentToVolume(value * 100.0));
                ObsMessage message = new ObsMessage("SetInputVolume", d);
                ObsManager.getInstance().sendRequestLater(message);
            } else {
                request = new ObsRequest("SetVolume");
                request.put("source", name);
                // On the legacy path the raw fraction is sent unconverted and without the
                // useDecibel flag.
                request.put("volume", value);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Failed to set volume of source. Source is not known to Control Deck");
        }
    }

    /**
     * volume: set volume, new linear method
     **/
    public void setVolumeLinear(double value) {
        // Verify source
        if (hasName()) {            
            ObsRequest request;
            // Unlike setVolumePercent, the value here is already a percent (0 to 100), and the
            // converted decibels go to both paths.
            double db = this.percentToVolume(value);
            if (ObsManager.getInstance().isConnected()) {
                JSONObject d = new JSONObject();
                d.put("inputName", name);
                d.put("inputVolumeDb", db);
                ObsMessage message = new ObsMessage("SetInputVolume", d);
                ObsManager.getInstance().sendRequestLater(message);
            } else {
                request = new ObsRequest("SetVolume");
                request.put("source", name);
                request.put("volume", db);
                // Marks the volume value as decibels for the legacy request, matching the
                // converted db above.
                request.put("useDecibel", true);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Failed to set volume of source. Source is not known to Control Deck");
        }
    }

    /**
     * source: get name
     **/
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * volume: set volume in db
     **/
    public void setVolumeDb(double db) {
        this.volumeDb = db;
        // The stored decibel value is published to state as a percentage through volumeToPercent,
        // under a key built from the current name.
        StateSystem.getInstance().setNumericAndConnect(this.getVolumeKey(), this.volumeToPercent(this.volumeDb), true);
    }

    /**
     * volume: set volume in decibels, based on amplitude
     **/
    public void setVolumeAmplitude(double p) {
        // Clamping keeps log10 away from zero, which would give negative infinity. The lowest
        // possible result is 20 × log10(1e-7) = -140 dB.
        if (p < 1e-07) p = 1e-07;

        // 20 x log10( p / p[re] )
        this.volumeDb = 20 * Math.log10(p/1.0);
        StateSystem.getInstance().setNumericAndConnect(this.getVolumeKey(), this.volumeToPercent(this.volumeDb), true);
    }


    /**
     * volume: get id for state
     **/
    public String getVolumeKey() {
        // The key depends on the current name, so renameSource makes later volume updates publish
        // under a different key.
        return "obs_source_volume_" + this.name;
    }

    /**
     * volume: set enabled/disabled
     **/
    public void setEnabled(boolean state) {
        this.enabled = state;
    }

    /**
     * Applies a relative change in percent. The cached volumeDb is turned into a percent, the
     * value is added, and the sum is converted back to decibels. For example, 50 percent plus 10
     * sends percentToVolume(60). The base is the last received volume, not whatever was sent most
     * recently.
     */
    public void adjustVolume(double value) {
        // Verify source
        if (hasName()) {           
            ObsRequest request;
            double db = this.percentToVolume(this.volumeToPercent(this.volumeDb) + value);
            if (ObsManager.getInstance().isConnected()) {
                JSONObject d = new JSONObject();
                d.put("inputName", name);
                d.put("inputVolumeDb", db);
                ObsMessage message = new ObsMessage("SetInputVolume", d);
                ObsManager.getInstance().sendRequestLater(message);
            } else {
                request = new ObsRequest("SetVolume");
                request.put("source", name);
                request.put("volume", db);
                request.put("useDecibel", true);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Failed to set volume of source. Source is not known to Control Deck");
        }
    }

    /**
     * Calculate volume as percent based on db-level
     * As we don't have exact percentages as per obs only calculate approximate
     **/
    public double volumeToPercent(double volume) {

        int index = 0;
        // Finds the last index of the leading run of levels below the volume. The loop stops at
        // the first level that is greater than or equal to the volume, and index stays 0 if
        // dbLevels[0] is already at or above it.
        for (int i = 0; i < ObsManager.dbLevels.length; i++) {
            if (ObsManager.dbLevels[i] < volume) {
                index = i;
            } else {
                break;
            }
        }

        double a = ObsManager.dbLevels[index];
        // When the volume is past every level but the last, there is no upper neighbour to
        // interpolate toward, so the result is capped at 100.
        if (index + 1 >= ObsManager.dbLevels.length) {
            return 100;
        }

        double b = ObsManager.dbLevels[index+1];
        // With rising levels, a is below the volume and b is at or above it. Both differences are
        // then negative, so relative is the fraction of the way from a to b. A volume halfway
        // between dbLevels[2] and dbLevels[3] gives 2 × 12.5 + 6.25 = 31.25.
        double distance = a - volume;
        double steps = a - b;
        double relative = distance / steps;
        // Each gap between neighbouring entries of dbLevels covers 12.5 percent.
        return index*12.5 + (12.5 * relative);
    }

    /**
     * Calculate db-level from percentage
     **/
    public double percentToVolume(double percent) {

        // Modulo result (floating point calculation)
        int index = Math.min(ObsManager.dbLevels.length - 1, Math.max(0, (int)Math.floor(percent / 12.5)));
        double rest = percent % 12.5;

        double a = ObsManager.dbLevels[index];
        // At or beyond the top segment there is no next level to read, so 0 dB is returned.
        if (index == ObsManager.dbLevels.length-1) {
            return 0;
        }

        double b = ObsManager.dbLevels[index+1];
        // The remainder sets how far to move from a toward b. For 30 percent that is 5 / 12.5 =
        // 0.4 of the gap between dbLevels[2] and dbLevels[3].
        double c = (a - b) * (rest / 12.5);
        return a - c;
    }

    /**
     * filter: find filter in filters by name.
     **/
    public SourceFilter findFilter(String filterName) {

        // Returns the first filter whose name matches ignoring case. An unknown name yields a new
        // nameless SourceFilter instead of null, and callers test hasName() on the result.
        for (SourceFilter f : filters) {
            if (f.getName().equalsIgnoreCase(filterName)) {
                return f;
            }
        }

        // Not found
        return new SourceFilter("", this.name);
    }

    /**
     * filter: add filters that are not known yet
     **/
    public void addFilters(ArrayList<SourceFilter> newFilters) {

        // A filter is added only if no name matches ignoring case. Because added filters are found
        // on later iterations, duplicates inside newFilters are also skipped. The incoming objects
        // themselves are stored.
        for (SourceFilter found : newFilters) {
            SourceFilter exists = this.findFilter(found.getName());
            if (!exists.hasName()) {
                filters.add(found);
            }
        }
    }

    /**
     * filter: fetch list
     **/
    public ArrayList<SourceFilter> getFilters() {
        // Returns the live list, so changes made by a caller also change this source's filters.
        return filters;
    }

    /**
     * filter: enable filter
     **/
    public void enableFilter(String filterName) {
        setVisibility(filterName, false);
    }

    /**
     * filter: disable filter
     **/
    public void disableFilter(String filterName) {
        setVisibility(filterName, true);
    }

    /**
     * Mute: mute / unmute sound of source
     */
    private void setMuteState(boolean shouldMute) {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            // The JSON path carries the explicit target state as inputMuted; the legacy path sends
            // the same flag as "mute".
            if (ObsManager.getInstance().isConnected()) {
                JSONObject d = new JSONObject();
                d.put("inputName", name);
                d.put("inputMuted", shouldMute);
                ObsMessage message = new ObsMessage("SetInputMute", d);
                ObsManager.getInstance().sendRequestLater(message);
            } else {
                request = new ObsRequest("SetMute");
                request.put("source", name);
                request.putBoolean("mute", shouldMute);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not set mute state of this source. (Mute State: " + shouldMute + ") (Source name: " + name + ")");
        }
    }

    /**
     * Mute: mute
     */
    public void mute() {
        this.setMuteState(true);
    }

    /**
     * Mute: unmute
     */
    public void unmute() {
        this.setMuteState(false);
    }

    /**
     * Mute: toggle state
     */
    public void toggleMute() {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            // No local mute state is kept; both paths ask OBS to flip its own current state.
            if (ObsManager.getInstance().isConnected()) {
                JSONObject d = new JSONObject();
                d.put("inputName", name);
                ObsMessage message = new ObsMessage("ToggleInputMute", d);
                ObsManager.getInstance().sendRequestLater(message);
            } else {
                request = new ObsRequest("ToggleMute");
                request.put("source", name);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not toggle mute of this source. (Source name: " + name + ")");
        }
    }

    /**
     * Media: stop
     */
    public void stopMedia() {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            if (ObsManager.getInstance().isConnected()) {
                // On the JSON path each media command is one of the media input action constants
                // passed to triggerMediaAction with the source name.
                ObsManager.getInstance().triggerMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_STOP",name);
            } else {
                request = new ObsRequest("StopMedia");
                request.put("sourceName", name);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not stop media for this source. (Source name: " + name + ")");
        }
    }

    /**
     * Media: play
     * 0 = play
     * other = pause
     */
    public void playPauseMedia(int mode) {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            if (ObsManager.getInstance().isConnected()) {
                // Mode 0 plays and any other value pauses.
                if (mode == 0) {
                    ObsManager.getInstance().triggerMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PLAY",name);
                } else {
                    ObsManager.getInstance().triggerMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PAUSE",name);
                }
            } else {
                request = new ObsRequest("PlayPauseMedia");
                request.put("sourceName", name);
                // The legacy request gets playPause true for any non-zero mode, matching the pause
                // branch above.
                request.put("playPause", (mode != 0));
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not play/pause media for this source. (Source name: " + name + ")");
        }
    }

    /**
     * Media: next
     */
    public void nextMedia() {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            if (ObsManager.getInstance().isConnected()) {
                ObsManager.getInstance().triggerMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_NEXT",name);
            } else {
                request = new ObsRequest("NextMedia");
                request.put("sourceName", name);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not next media for this source. (Source name: " + name + ")");
        }
    }

    /**
     * Media: previous
     */
    public void previousMedia() {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            if (ObsManager.getInstance().isConnected()) {
                ObsManager.getInstance().triggerMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_PREVIOUS",name);
            } else {
                request = new ObsRequest("PreviousMedia");
                request.put("sourceName", name);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not previous media for this source. (Source name: " + name + ")");
        }
    }

    /**
     * Media: restart
     */
    public void restartMedia() {

        // Verify source
        if (hasName()) {
            ObsRequest request;
            if (ObsManager.getInstance().isConnected()) {
                ObsManager.getInstance().triggerMediaAction("OBS_WEBSOCKET_MEDIA_INPUT_ACTION_RESTART",name);
            } else {
                request = new ObsRequest("RestartMedia");
                request.put("sourceName", name);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            Logger.getInstance().logError("OBS","Could not restart media for this source. (Source name: " + name + ")");
        }
    }

    /**
	 * TextSource: push text to source
	 * [websocket 5.0 only]
     * */
	public void pushText(String newText) {

        // Verify source
        if (hasName()) {
            // Text, URL, image, video and refresh are sent only on the isConnected() path;
            // otherwise they are logged and dropped.
            if (ObsManager.getInstance().isConnected()) {
                ObsManager.getInstance().setTextInputSettings(name,newText);
            } else {
                Logger.getInstance().logError("OBS","This function is only supported from websocket 5.0.");
            }
        } else {
            Logger.getInstance().logError("OBS","Could not set text for this source. (Source name: " + name + ")");
        }        
	}

    /**
     * source: set text field
     **/
    public void setText(String newText) {
        // Only updates the local field; nothing is sent to OBS, which is what pushText does.
        text = newText;
    }

    /**
     * source: get text field
     **/
    public String getText() {
        return text;
    }

    /**
	 * UrlOnSource: set url on browser source
	 * [websocket 5.0 only]
     * */
	public void setUrl(String newUrl) {

        // Verify source
        if (hasName()) {
            if (ObsManager.getInstance().isConnected()) {
                // Passes the source name and URL to ObsManager, which builds the settings request.
                ObsManager.getInstance().setUrlInputSettings(name,newUrl);
            } else {
                Logger.getInstance().logError("OBS","This function (set url on source) is only supported from websocket 5.0.");
            }
        } else {
            Logger.getInstance().logError("OBS","Could not set url for this source. (Source name: " + name + ")");
        }        
	}

    /**
	 * ImageOnSource: set image on media source
	 * [websocket 5.0 only]
     * */
	public void setImage(String newImage) {

        // Verify source
        if (hasName()) {
            if (ObsManager.getInstance().isConnected()) {
                // Image and video use different ObsManager settings calls: file input settings
                // here and local file input settings in setVideo.
                ObsManager.getInstance().setFileInputSettings(name,newImage);
            } else {
                Logger.getInstance().logError("OBS","This function (set image on source) is only supported from websocket 5.0.");
            }
        } else {
            Logger.getInstance().logError("OBS","Could not set image for this source. (Source name: " + name + ")");
        }        
    }
    
    /**
	 * VideoOnSource: set video on video source
	 * [websocket 5.0 only]
     * */
	public void setVideo(String newVideo) {

        // Verify source
        if (hasName()) {
            if (ObsManager.getInstance().isConnected()) {
                ObsManager.getInstance().setLocalFileInputSettings(name,newVideo);
            } else {
                Logger.getInstance().logError("OBS","This function (set video on source) is only supported from websocket 5.0.");
            }
        } else {
            Logger.getInstance().logError("OBS","Could not set video for this source. (Source name: " + name + ")");
        }        
	}
    
    /**
	 * RefreshBrowser: reloads the current browser source
	 * [websocket 5.0 only]
     * */
	public void refreshBrowser() {

        // Verify source
        if (hasName()) {
            if (ObsManager.getInstance().isConnected()) {
                // Asks ObsManager to press the source's refresh button; no URL or settings are
                // changed.
                ObsManager.getInstance().pressRefreshButton(name);
            } else {
                Logger.getInstance().logError("OBS","This function (reset browser source) is only supported from websocket 5.0.");
            }
        } else {
            Logger.getInstance().logError("OBS","Could not refresh browser for this source. (Source name: " + name + ")");
        }        
	}

    /**
     * Rename helpers
     * */
     public void renameFilter(String srcFilterName, String dstFilterName) {
        SourceFilter filter = findFilter(srcFilterName);
        // For an unknown name findFilter returns a nameless placeholder, which hasName() rejects,
        // so renaming an unknown filter does nothing.
        if (filter != null && filter.hasName()) {
            filter.setName(dstFilterName);
        }
    }

    public void renameSource(String srcSourceName, String dstSourceName) {
        // The match ignores case. After a rename, getVolumeKey returns a new key, while the
        // filters in the list keep the source name they were created with.
        if (this.name.equalsIgnoreCase(srcSourceName)) {
            this.name = dstSourceName;
        }
    }

// End class SOURCE
}
