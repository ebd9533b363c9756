/*
 * Runs a background thread that keeps a named pipe open to a peer controller process, polls it for
 * incoming JSON, and offers sendMessage for outgoing commands. Each poll reads every waiting byte
 * and splits the batch into separate JSON objects. It then handles event messages: exit drops the
 * connection, function-state reports set On/Off entries in the shared StateSystem, and capability
 * and sign-in reports are logged. While the pipe is missing it retries every four seconds and logs
 * the missing-pipe warning once, until a connect, a read failure or an exit event re-arms it. Each
 * successful connect registers the toggle states and then asks the peer for its current state.
 */
package app.alvobex;

import app.core.log.Logger;
import app.core.state.StateDefinition;
import app.core.state.StateSystem;
import app.util.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AlvoBexConnection extends Thread {

    /**
     * Loop condition for run; once it is false the loop ends and the pipe is closed.
     */
    private AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Null while disconnected; the loop thread and sendMessage callers both check it before use.
     */
    private RandomAccessFile pipe;

    /**
     * Stops repeated failed connects from logging the same warning; set back to true whenever the
     * connection is lost or regained.
     */
    private AtomicBoolean warnOnMissingPipe = new AtomicBoolean(true);

    @Override
    public void run() {
        connectPipe();

        while (running.get()) {
            if (pipe != null) {
                try {
                    // Reads only when bytes are waiting, and sizes the buffer to the whole
                    // available length so one read takes the full batch, which may hold several
                    // messages.
                    if (pipe.length() > 0L) {
                        byte[] data;
                        data = new byte[(int) pipe.length()];
                        pipe.readFully(data);
                        processIncoming(new String(data));
                    }
                } catch (IOException e) {
                    // A read failure means the pipe is gone, so it is closed and the loop reconnects.
                    Logger.getInstance().logError("MelnoLor", "Incoming: Error: " + e.getMessage());
                    closePipe();
                    // closePipe leaves the field set, so it is cleared here to send the next
                    // iteration into the reconnect branch.
                    pipe = null;
                    warnOnMissingPipe.set(true);
                } catch (Exception e) {
                    // Any failure while parsing is logged and the loop carries on. The
                    // rest of that batch is dropped.
                    Logger.getInstance().logError("MelnoLor", "Incoming: Error: " + e.getMessage());
                }
                // A 20 ms pause between polls keeps the loop from spinning while the pipe is idle.
                ThreadUtils.sleep(20L);
            } else {
                connectPipe();

                if (pipe != null) {
                    // Re-arms the warning so that a later disconnect is reported again.
                    warnOnMissingPipe.set(true);
                    ThreadUtils.sleep(20L);
                } else {
                    // No peer is listening yet, so wait four seconds before the next attempt.
                    ThreadUtils.sleep(4000L);
                }
            }
        }

        closePipe();
    }

    private void processIncoming(String rawData) {
        // Each element is one top-level object, so a batch such as {"a":1}{"b":2} yields two
        // strings that are parsed one by one below.
        ArrayList<String> dataList = splitJsonObjects(rawData);
        for (String data : dataList) {
            JSONObject json = new JSONObject(data);
            if (json != null) {
                System.err.println("Incoming SE.Live: " + data);

                if (json.has("payload")) {
                    JSONObject payload = json.getJSONObject("payload");
                    // A payload without a class key throws here, and the catch in run ends this
                    // batch.
                    if (payload.getString("class").equalsIgnoreCase("event")) {
                        JSONObject eventObject = payload.getJSONObject("event");
                        String event = eventObject.optString("name");

                        // The return skips any objects still left in this batch, and the run loop
                        // then takes its reconnect branch because pipe is null.
                        if (event.equalsIgnoreCase("exit")) {
                            Logger.getInstance().logInfo("MelnoLor", "SE.Live is closed (exit event)");
                            if (pipe != null) {
                                try {
                                    pipe.close();
                                } catch (IOException e) {
                                }
                            }
                            pipe = null;
                            warnOnMissingPipe.set(true);
                            // SE Performed a shutdown, let the process go into connect sleep routine
                            return;
                        } else if (!eventObject.isNull("data")) {
                            JSONObject eventParams = eventObject.getJSONObject("data");

                            if (event.equalsIgnoreCase("SYS$REPORT:STATE:FUNCTION")) {
                                // Missing function or state fields default to empty strings: an
                                // empty function matches no case, and an empty state maps to Off.
                                updateToggleState(eventParams.optString("function", ""),
                                        eventParams.optString("state", ""),
                                        eventObject);
                            } else if (event.equalsIgnoreCase("SYS$SUPPORT:FUNCTIONS")) {
                                reportAvailableStates(eventParams);
                            } else if (event.equalsIgnoreCase("SYS$REPORT:STATE")) {
                                boolean isSignedIn = false;
                                if (eventParams.has("isSignedIn")) {
                                    // A missing or non-boolean value counts as not signed in; only
                                    // the signed-in case is logged.
                                    isSignedIn = eventParams.optBoolean("isSignedIn", false);
                                }

                                if (isSignedIn) {
                                    Logger.getInstance().logInfo("MelnoLor", "SE.Live is signed in to Twitch");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Splits concatenated JSON objects by tracking brace depth
    private ArrayList<String> splitJsonObjects(String data) {
        ArrayList<String> dataList = new ArrayList<>();

        int openCount = 0;
        int openChar = '{';
        int closeChar = '}';
        int lastPos = 0;

        // Trimming first keeps leading and trailing whitespace, such as a trailing newline, from
        // ever becoming an entry.
        String jsonData = data.trim();
        for (int arrayPos = 0; arrayPos < jsonData.length(); arrayPos++) {
            char current = jsonData.charAt(arrayPos);
            if (current == openChar) {
                openCount++;
            }
            if (current == closeChar) {
                openCount--;
            }
            // An entry ends at any non-whitespace character where the depth is back at zero. Trace
            // for {"a":{"b":1}} {"c":2}: the depth returns to 0 at the outer '}', which gives
            // {"a":{"b":1}}. The space is skipped but stays as leading whitespace of the next
            // substring, {"c":2}. A stray non-brace character at depth zero becomes its own entry,
            // and an unclosed trailing object is never added.
            if (!Character.isWhitespace(current) && openCount == 0) {
                String string = jsonData.substring(lastPos, arrayPos + 1);
                dataList.add(string);
                lastPos = arrayPos + 1;
            }
        }

        return dataList;
    }

    /**
     * Logs availability for nine fixed function ids found in the peer's support report; ids absent
     * from the report produce no log line.
     */
    private void reportAvailableStates(JSONObject eventParams) {
        reportState(eventParams, "com.melnolor.alvobex.alerts-mute", "Alerts Mute State");
        reportState(eventParams, "com.melnolor.alvobex.alerts-pause", "Pause A State");
        reportState(eventParams, "com.melnolor.alvobex.alerts-pause-off", "Pause B State");
        reportState(eventParams, "com.melnolor.alvobex.alerts-pause-on", "Pause C State");
        reportState(eventParams, "com.melnolor.alvobex.alerts-skip", "Alerts Skip functionality");
        reportState(eventParams, "com.melnolor.alvobex.cup-empty", "Cup Empty functionality");
        reportState(eventParams, "com.melnolor.alvobex.overlays-reload", "Overlays Reload functionality");
        reportState(eventParams, "com.melnolor.alvobex.kappagen", "Kappagen functionality");
        reportState(eventParams, "com.melnolor.alvobex.kappagen-pump", "Kappagen Pump functionality");
    }

    private void reportState(JSONObject eventParams, String val, String name) {
        if (eventParams.has(val)) {
            // getBoolean throws when the value is not a boolean, and the catch in run then ends
            // this batch.
            if (eventParams.getBoolean(val)) {
                Logger.getInstance().logInfo("MelnoLor", "Available: " + name);
            } else {
                Logger.getInstance().logInfo("MelnoLor", "Not Available: " + name);
            }
        }
    }

    /**
     * Maps a reported function id and state to On or Off in the StateSystem. Only the matching
     * "-on" state string, compared ignoring case, gives On; any other string gives Off, and ids
     * outside these seven cases are ignored. For example, media-request-play-pause with state
     * media-request-pause-on becomes On. The expected state strings are the same names the
     * controller sends as commands.
     */
    private void updateToggleState(String context, String action, JSONObject eventObject) {
        switch (context) {
            case "com.melnolor.alvobex.media-request":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("media-request-on") ? "On" : "Off");
                break;

            case "com.melnolor.alvobex.media-request-show-on-stream":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("media-request-widget-on") ? "On" : "Off");
                break;

            case "com.melnolor.alvobex.media-request-video":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("media-request-video-on") ? "On" : "Off");
                break;

            case "com.melnolor.alvobex.alerts-mute":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("alerts-mute-on") ? "On" : "Off");
                break;

            case "com.melnolor.alvobex.alerts-pause":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("alerts-pause-on") ? "On" : "Off");
                break;

            case "com.melnolor.alvobex.media-request-mute":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("media-request-mute-on") ? "On" : "Off");
                break;

            case "com.melnolor.alvobex.media-request-play-pause":
                StateSystem.getInstance().setState(context, action.equalsIgnoreCase("media-request-pause-on") ? "On" : "Off");
                break;
        }
    }

    /**
     * Opening the pipe throws FileNotFoundException when no server is listening. In that case the
     * warning is logged only while the flag is set, and the method returns with pipe still null.
     */
    private void connectPipe() {
        try {
            pipe = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\StreamElementsObsLiveControllerServer", "rw");
            Logger.getInstance().logInfo("MelnoLor", "Connected to MelnoLor");
            // Calls into the controller singleton from this thread. If the controller is still
            // being built, getInstance waits on the class lock until the instance is assigned.
            AlvoBexController.getInstance().markWelcomeShown();
        } catch (FileNotFoundException e) {
            if (warnOnMissingPipe.get()) {
                Logger.getInstance().logError("MelnoLor", "Could not connect to piped name MelnoLor, is MelnoLor running? Disregard if not using MelnoLor.");
                warnOnMissingPipe.set(false);
            }
            return;
        }

        // Runs on the loop thread before the query is sent, so any reply is processed only after
        // these states exist.
        registerToggles();

        if (pipe != null) {
            sendMessage(new AlvoBexCommand("SYS$QUERY:STATE").toString());
        }
    }

    /**
     * Registers the seven On/Off states that updateToggleState writes, all sharing one value list.
     * Media-request, its video state and show-on-stream start On, and the rest start Off.
     */
    private void registerToggles() {
        ArrayList<String> onOff = new ArrayList<>();
        onOff.add("On");
        onOff.add("Off");

        StateDefinition stateDefinition = new StateDefinition("com.melnolor.alvobex.alerts-mute", "SE.Live Alerts Mute State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "Off");

        stateDefinition = new StateDefinition("com.melnolor.alvobex.alerts-pause", "SE.Live Alerts Pause State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "Off");

        stateDefinition = new StateDefinition("com.melnolor.alvobex.media-request", "SE.Live Media Request On / Off State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "On");

        stateDefinition = new StateDefinition("com.melnolor.alvobex.media-request-mute", "SE.Live Media Request Mute State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "Off");

        stateDefinition = new StateDefinition("com.melnolor.alvobex.media-request-play-pause", "SE.Live Media Request Pause State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "Off");

        stateDefinition = new StateDefinition("com.melnolor.alvobex.media-request-video", "SE.Live Media Request Video State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "On");

        stateDefinition = new StateDefinition("com.melnolor.alvobex.media-request-show-on-stream", "SE.Live Media Request Show On Stream State", onOff);
        StateSystem.getInstance().addState(stateDefinition, "On");
    }

    /**
     * Close errors are ignored and the field is left as it is, so callers clear it themselves.
     */
    private void closePipe() {
        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes one message followed by the platform line separator, encoded with the default
     * charset. It is called from other threads through the controller. When disconnected, or on a
     * write error, the message is logged as failed and dropped, with no retry or queue.
     */
    public void sendMessage(String message) {
        if (pipe != null) {
            try {
                pipe.write((message + System.lineSeparator()).getBytes());
                System.out.println("OBS.Live message send: " + message);
            } catch (IOException e) {
                Logger.getInstance().logError("MelnoLor", "Could not send action. Write error: " + e.getMessage());
            }
        } else {
            Logger.getInstance().logError("MelnoLor", "Could not send action. Could not connect to MelnoLor");
        }
    }
}
