package app.obs2;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.connection.UpdateSender;
import app.core.model4.ChoiceItem;
import app.core.model4.PositionedName;
import app.frames.Messages;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Streams a scene or source screenshot as a button background to every client showing a registered
 * page position. All positions share one capture, using the fastest interval and highest quality
 * among them.
 */
public class SourceOutputIcon {

    /**
     * Ids 1 to 6 match the cases in sizeForQuality.
     */
    public static ArrayList<ChoiceItem> qualityOptions = new ArrayList<>();
    static {
        qualityOptions.add(new ChoiceItem(1, "Low"));
        qualityOptions.add(new ChoiceItem(2, "Medium"));
        qualityOptions.add(new ChoiceItem(3, "High"));
        qualityOptions.add(new ChoiceItem(4, "360p"));
        qualityOptions.add(new ChoiceItem(5, "480p"));
        qualityOptions.add(new ChoiceItem(6, "HD"));
    }

    /**
     * Inner variables
     * */
    private long intervalMs, lastUpdate, currentTime;
    private String sceneName;
    private int quality;
    private int width = 128, height = 72;
    private boolean isCurrentScene = false, isPreviousScene = false, isPreviewScene = false;

    private ArrayList<PositionedName> items = new ArrayList<PositionedName>();
    private JSONObject message = new JSONObject();

    public SourceOutputIcon(long interval, String sourceName, int tpPosX, int tpPosY, String tpPage, int tpQuality) {

        // Standards
        lastUpdate = System.currentTimeMillis();
        // The message object holds the shared fields; each target gets its own copy.
        message.put("type", "updateButtonBg64");

        // Add first item and init values
        intervalMs = interval;
        quality = tpQuality;
        items.add(new PositionedName(tpPage, tpPosX, tpPosY));
        updateSize();

        // Decide which listener to listen to
        if (sourceName.equalsIgnoreCase(Messages.getMessage("OnSourceOutputToIconEvent.previous_scene"))) {
            isPreviousScene = true;
            sceneName = StateManager.getInstance().getState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED");
        } else if (sourceName.equalsIgnoreCase(Messages.getMessage("OnSourceOutputToIconEvent.current_scene"))) {
            isCurrentScene = true;
            sceneName = StateManager.getInstance().getState("STATE_ID_ON_OBS_SCENE_CHANGED");
        } else if (sourceName.equalsIgnoreCase(Messages.getMessage("OnSourceOutputToIconEvent.current_preview_scene"))) {
            isPreviewScene = true;
            sceneName = StateManager.getInstance().getState("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED");
        } else {
            sceneName = sourceName;
        }
    }

    /**********************************************************
     * Item: Add
     * ********************************************************/
    public void addItem(String tpPage, int tpPosX, int tpPosY, long interval, int tpQuality) {

        // Find item by position & tp-name
        // We do allow that, however we keep the original settings
        for (PositionedName any : items) {

            // check only by name and position
            if (any.getName().equalsIgnoreCase(tpPage) && any.getPosition().x == tpPosX && any.getPosition().y == tpPosY) {
                return;
            }
        }

        // Only add if it's different than already added
        items.add(new PositionedName(tpPage, tpPosX, tpPosY));

        // Allocate fastest interval for all listeners
        if (intervalMs > interval) {
            intervalMs = interval;
        }

        // best quality
        if (quality < tpQuality) {
            quality = tpQuality;
            updateSize();
        }
    }

    /**********************************************************
     * 	Get Scene name
     * ********************************************************/
    public String getSceneName() {
        return sceneName;
    }

    /**********************************************************
     * 	Send Message (loop)
     * ********************************************************/
    public void sendIcon(String screenshot) {

        // Per tp-page
        for (PositionedName any : items) {

            // Send to ALL clients
            for (ClientConnection client : ConnectionManager.getInstance().getConnections()) {

                // Check tp-page, if this client is viewing it, then send
                if (client.getCurrentPage().equalsIgnoreCase(any.getName())) {
                    JSONObject message = new JSONObject(this.message.toString());
                    message.put("btnIcon64", screenshot);
                    message.put("btnX", any.getX());
                    message.put("btnY", any.getY());
                    message.put("pageTitle", ThreadUtils.getPageTitle(any.getName(), client));
                    // Each send thread gets its own message instance.
                    new UpdateSender(client, message,any.getX(),any.getY()).start();
                }
            }
        }
    }

    /**********************************************************
     * Tick
     * ********************************************************/
    public void tick() {

        // Fetch currenttime in ms
        currentTime = System.currentTimeMillis();

        // Do we update this in this ms
        if (currentTime - lastUpdate >= intervalMs) {
            // Update the screenshot request with width configured
            ObsManager.getInstance().getSourceScreenshot(sceneName, width, height);
            // Update lastupdate
            lastUpdate = currentTime;
        }

    }

    /*******************************************************
     * Define quality
     * Only "high" and "medium" are recognized, any other name returns low quality.
     * low 			(128x72)
     * medium 		(228x128)
     * high 			(336x189)
     * 360p			(480x270)
     * 480p			(720x405)
     * HD			(1080x608)
     * *****************************************************/
    public static int qualityFromName(String name) {
        if (name.equalsIgnoreCase("high")) {
            return 3;
        } else if (name.equalsIgnoreCase("medium")) {
            return 2;
        } else { // low, 360p, 480p, HD and incorrect values (like none)
            return 1;
        }
    }

    private int[] sizeForQuality(int qual) {
        switch(qual) {

            case 6: // HD
                return new int[]{1080, 608};

            case 5: // 480p
                return new int[]{720, 405};

            case 4: // 360p
                return new int[]{480, 270};

            case 3: // high
                return new int[]{336, 189};

            case 2: // medium
                return new int[]{228, 128};

            case 1: // low quality
            default:
                return new int[]{128, 72};
        }
    }

    private void updateSize() {
        int[] sizes = sizeForQuality(quality);
        width = sizes[0];
        height = sizes[1];
    }

    // Set current scene
    public void onStateChanged(String stateId, String sceneName) {
        
        // Tricky bussiness: make sure we react correctly to state changed, check ids against current type of listener
        if ((this.isCurrentScene && stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) ||
                (this.isPreviousScene && stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) || 
                (this.isPreviewScene && stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIEW_SCENE_CHANGED"))) {
            this.sceneName = sceneName;
        }  
    }

    // Returns true if still items left
    public boolean retainItems(ArrayList<String> toRetain) {
        boolean retained = false;
        Iterator<PositionedName> it = items.iterator();
        while(it.hasNext()) {
            PositionedName any = it.next(); // get current
            if (toRetain.contains(any.getName())) {
                retained = true;
            } else {
                it.remove();
            }
        }
        return retained;
    }

// End class SourceOutputIcon
}
