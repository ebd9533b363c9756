/*
 * Lazily creates one shared controller that starts the pipe connection thread and turns simple UI
 * actions into named commands sent through it. Integer arguments select a variant: for the toggle
 * methods 1 means on, 2 means off, and any other value sends nothing. The kappagen, volume and
 * nudge methods instead pass the number in the command's data. A preference-backed flag records
 * whether a connection has ever succeeded.
 */
package app.alvobex;

import app.core.utilities.Pref;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AlvoBexController {

    private static AlvoBexController instance = null;

    private AlvoBexConnection connection = null;

    /**
     * Initialised from preferences before the constructor body runs, so it is already set when the
     * connection thread may call markWelcomeShown.
     */
    public AtomicBoolean welcomeShown = new AtomicBoolean(isWelcomeShown());

    public boolean isWelcomeShown() {
        return Pref.getInstance().isAlvoBexWelcomeShown();
    }

    /**
     * Writes the preference only on the first call that finds the flag false; later calls do
     * nothing.
     */
    public void markWelcomeShown() {
        if (!welcomeShown.get()) {
            welcomeShown.set(true);
            Pref.getInstance().setAlvoBexWelcomeShown(true);
        }
    }

    /**
     * Construction starts the connection thread at once, so the first getInstance call also begins
     * connecting.
     */
    private AlvoBexController() {
        startConnection();
    }

    private void startConnection() {
        connection = new AlvoBexConnection();
        connection.start();
    }

    /**
     * Creates the controller inside the class lock on first use; later calls return the same
     * instance.
     */
    public static AlvoBexController getInstance() {
        if (instance == null) {
            synchronized (AlvoBexController.class) {
                if (instance == null) {
                    instance = new AlvoBexController();
                }
            }
        }

        return instance;
    }

    /**
     * Values 1 to 5 select mute on, mute off, pause on, pause off and skip; any other value sends
     * nothing.
     */
    public void sendAlertCommand(int value) {
        switch (value) {
            case 1:
                connection.sendMessage(new AlvoBexCommand("alerts-mute-on").toString());
                break;
            case 2:
                connection.sendMessage(new AlvoBexCommand("alerts-mute-off").toString());
                break;
            case 3:
                connection.sendMessage(new AlvoBexCommand("alerts-pause-on").toString());
                break;
            case 4:
                connection.sendMessage(new AlvoBexCommand("alerts-pause-off").toString());
                break;
            case 5:
                connection.sendMessage(new AlvoBexCommand("alerts-skip").toString());
                break;
        }
    }

    public void sendCupEmptyCommand() {
        connection.sendMessage(new AlvoBexCommand("cup-empty").toString());
    }

    /**
     * The on and off command names here are the same strings the connection maps back to On or Off
     * when the peer reports state.
     */
    public void sendMediaRequestCommand(int value) {
        switch (value) {
            case 1:
                connection.sendMessage(new AlvoBexCommand("media-request-on").toString());
                break;
            case 2:
                connection.sendMessage(new AlvoBexCommand("media-request-off").toString());
                break;
        }
    }

    public void sendMediaRequestPauseCommand(int value) {
        switch (value) {
            case 1:
                connection.sendMessage(new AlvoBexCommand("media-request-pause-on").toString());
                break;
            case 2:
                connection.sendMessage(new AlvoBexCommand("media-request-pause-off").toString());
                break;
        }
    }

    public void sendMediaRequestMuteCommand(int value) {
        switch (value) {
            case 1:
                connection.sendMessage(new AlvoBexCommand("media-request-mute-on").toString());
                break;
            case 2:
                connection.sendMessage(new AlvoBexCommand("media-request-mute-off").toString());
                break;
        }
    }

    public void sendMediaRequestWidgetCommand(int value) {
        switch (value) {
            case 1:
                connection.sendMessage(new AlvoBexCommand("media-request-widget-on").toString());
                break;
            case 2:
                connection.sendMessage(new AlvoBexCommand("media-request-widget-off").toString());
                break;
        }
    }

    public void sendMediaRequestVideoCommand(int value) {
        switch (value) {
            case 1:
                connection.sendMessage(new AlvoBexCommand("media-request-video-on").toString());
                break;
            case 2:
                connection.sendMessage(new AlvoBexCommand("media-request-video-off").toString());
                break;
        }
    }

    public void sendMediaRequestNextCommand() {
        connection.sendMessage(new AlvoBexCommand("media-request-next-item").toString());
    }

    public void sendMediaRequestPrevCommand() {
        connection.sendMessage(new AlvoBexCommand("media-request-prev-item").toString());
    }

    public void sendOverlaysReloadCommand() {
        connection.sendMessage(new AlvoBexCommand("overlays-reload").toString());
    }

    /**
     * The number goes into the data object, so for 40 the payload data is {"value":40}.
     */
    public void sendKappagenCommand(int value) {
        JSONObject params = new JSONObject();
        params.put("value", value);
        connection.sendMessage(new AlvoBexCommand("kappagen", params).toString());
    }

    /**
     * Sends the level as value together with auto_unmute set to true.
     */
    public void sendMediaRequestVolumeCommand(int value) {
        JSONObject params = new JSONObject();
        params.put("value", value);
        params.put("auto_unmute", true);
        connection.sendMessage(new AlvoBexCommand("media-request-set-volume-level-percent", params).toString());
    }

    /**
     * The sign picks the direction and its magnitude becomes the step. For example, 7 sends
     * nudge-volume-up with step 7, -3 sends nudge-volume-down with step 3, and 0 falls to the down
     * branch with step 0.
     */
    public void sendMediaRequestNudgeCommand(int value) {
        JSONObject params = new JSONObject();
        params.put("auto_unmute", true);
        if (value > 0) {
            params.put("step", Math.abs(value));
            connection.sendMessage(new AlvoBexCommand("media-request-nudge-volume-up", params).toString());
        } else {
            params.put("step", Math.abs(value));
            connection.sendMessage(new AlvoBexCommand("media-request-nudge-volume-down", params).toString());
        }
    }
}
