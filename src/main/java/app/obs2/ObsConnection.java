/*
 * Keeps a websocket link to OBS alive on its own thread and sends commands to it one at a time.
 * run() polls every 10 ms and calls connect() whenever the socket for the active protocol (0 =
 * legacy, 1 = v5) is missing or closed. Commands wait in pendingCommands or recentCommands, and
 * sendNext() sends at most one while the sending flag is held. On the legacy path the socket
 * listener clears that flag after each matching reply and calls sendNext() again, so replies drive
 * the queue forward. Legacy replies are routed by numeric request id through handleResponse() to
 * the ObsListener; unsolicited events go straight to listener callbacks.
 */
package app.obs2;

import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.obs.actions.ObsBatchRequest;
import app.obs.events.ConnectedEvent;
import app.obs.events.ObsAuthFailedEvent;
import app.obs.events.ObsAuthSuccessEvent;
import app.obs.events.ObsOnboardingStateDoneMsg;
import app.obs.items.ObsMessage;
import app.obs.items.RequestBatch;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as its own thread, so the caller must start() it; run() then owns reconnecting, while any
 * thread may queue commands.
 */
public class ObsConnection extends Thread {
    /**
     * Socket for protocol 0. connectV4 replaces it on every reconnect, and it is set to null when
     * OBS announces it is exiting, which makes run() reconnect.
     */
    ObsWebSocketClient legacySocket;
    /**
     * Socket for protocol 1, built by connectV5; v5 traffic is handed to an
     * ObsConnectionMessageListener that holds this connection.
     */
    private app.obs.items.ObsWebSocketClient v5Socket;
    /**
     * Normal FIFO queue, filled by send() and enqueue() and drained by sendNext(). It is touched
     * from caller threads, timer threads and socket callbacks, so every add and remove locks it.
     */
    private ArrayList<Object> pendingCommands = new ArrayList<>();
    /**
     * Priority list filled at the front by sendPriority(); sendNext() only takes from it when
     * pendingCommands is empty at that moment. The synchronized wrapper makes each single call
     * atomic.
     */
    private List recentCommands = Collections.synchronizedList(new ArrayList<>());
    // an internal variable for listening we are currently sending a command without having a response.
    AtomicBoolean sending = new AtomicBoolean(false);
    // a flag for when we are still initializing.        
    AtomicBoolean initializing = new AtomicBoolean(false);
    
    // internal flag for when we stop the OBS Connection Thread
    private AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Set false by run() before each reconnect and when OBS announces it is exiting.
     */
    AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Gates the "Could not connect" log in connect(): it is written only while this is true and
     * then cleared, so repeated failures log once until markReady() or a new legacy onRequest sets
     * it again.
     */
    AtomicBoolean awaitingAuth = new AtomicBoolean(true);
    ObsListener listener;
    /**
     * Legacy request whose reply is awaited; incoming replies are matched against it. Written by
     * sendNext() and by the socket's onRequest callback.
     */
    ObsRequest currentCommand = null;
    /**
     * Only while this is true does the switch to protocol 1 show the unsupported-version notice,
     * and the switch then clears it.
     */
    AtomicBoolean awaitingV5Setup = new AtomicBoolean(false);
    // assume version 0
    AtomicInteger protocolVersion = new AtomicInteger(0);
    /**
     * A java.util.Timer cannot schedule again after cancel(), so each start method below replaces
     * these timers with new instances.
     */
    private Timer statsTimer = new Timer();
    private Timer streamTimer = new Timer();
    private Timer recordTimer = new Timer();
    long lastPollTime = 0;

    /**
     * Only stores the listener; no connection is made until the thread is started.
     */
    public ObsConnection(ObsListener listener) {
        this.listener = listener;
    }

    /**
     * True only when protocolVersion is exactly 1; every other value is treated as the legacy
     * protocol.
     */
    public boolean isProtocolV5() {
        if (protocolVersion.get() == 1) {
            return true;
        }

        return false;
    }

    /**
     * Registers on the event bus before the first connect so that bus events addressed to this
     * object arrive from the start.
     */
    @Override
    public void run() {
        // register on the event bus
        EventBusHolder.getBus().register(this);
        awaitingAuth.set(true);
        connect();

        while (running.get() == true) {

            // Reconnects based on the socket of the active protocol only. For example, after the
            // version switches to 1, a null v5Socket makes connect() take the connectV5 branch.
            if (
                    (protocolVersion.get() == 0 && (legacySocket == null || legacySocket.isClosed()))
                            ||
                            (protocolVersion.get() == 1 && (v5Socket == null || v5Socket.isClosed()))
            ) {
                connected.set(false);
                connect();
                // After a reconnect attempt, the 2 s pause limits retries to about one every two
                // seconds; otherwise the loop checks every 10 ms.
                ThreadUtils.sleep(2000);
            }

            ThreadUtils.sleep(10);
        }
    }

    /**
     * Connect to OBS Websocket
     */
    private void connect() {
        try {

            // The target host defaults to localhost. The configured host is used only when
            // ConnectionManager reports ready; otherwise a non-local host is logged, reported to
            // the listener as error 10001, and the connection still goes to localhost.
            int port = Pref.getInstance().getObsWebsocketPort();
            String host = Pref.getInstance().getObsWebsocketIp();
            String targetHost = "localhost";

            if (ConnectionManager.getInstance().getReady()) {
                targetHost = host;
            } else if (host.trim().equalsIgnoreCase("127.0.0.1") == false && host.trim().equalsIgnoreCase("localhost") == false) {
                Logger.getInstance().logInfo("OBS", "Can't use remote control of OBS because you are not using the Pro Upgrade. Only local connections are possible with the free version. If you do," +
                        "please connect your device with your running Touch Portal instance. A page refresh from your device should suffice.");

                if (listener != null) {
                    listener.onError(10001);
                }
            }

            // While set, send() drops commands. It is cleared by the legacy GetSpecialSources
            // reply (id 1021), or below when no v5 socket exists or the attempt throws.
            initializing.set(true);

            if (protocolVersion.get() == 0) {
                connectV4(targetHost, port);
            } else if (protocolVersion.get() == 1) {
                connectV5(targetHost, port);

                // On the v5 path the flag is cleared at once if no socket came up, so send() is
                // not blocked until the next attempt.
                if (v5Socket == null || v5Socket.isClosed()) {
                    initializing.set(false);
                }
            }

        } catch (Exception e) {
            // Only the first failure after awaitingAuth was re-armed is logged, so the 2 s retry
            // loop does not flood the log.
            if (awaitingAuth.get() == true) {
                Logger.getInstance().logError("OBS", "Could not connect: " + e.getMessage() + " - Touch Portal will keep trying...");
                awaitingAuth.set(false);
            }

            initializing.set(false);
        }
    }

    /**
     * Connect via websocket version 5 protocol support.
     *
     * @param host
     * @param port
     */
    private void connectV5(String host, int port) {
        try {

            // If creation throws, the error is only logged and v5Socket keeps its previous value,
            // so run() sees no usable socket and tries again.
            v5Socket = new app.obs.items.ObsWebSocketClient(new URI("ws://" + host + ":" + port), new ObsConnectionMessageListener(this));

        } catch (Exception e) {

            Logger.getInstance().logError("OBS", "setupSocketV5 error: " + e.getMessage());
        }
    }

    /**
     * Connect using the legacy protocol.
     *
     * @param host
     * @param port
     * @throws URISyntaxException
     */
    private void connectV4(String host, int port) throws URISyntaxException {

        // This anonymous listener handles all legacy traffic: replies that carry a message id, and
        // events that do not.
        legacySocket = new ObsWebSocketClient(new URI("ws://" + host + ":" + port), new ObsClientListener() {
            @Override
            public void onClosed() {

                Logger.getInstance().logError("OBS", "Sending of OBS command failed...");
            }

            @Override
            public void onMessage(String message) {

                // The raw JSON text is wrapped once; every branch below reads fields from this
                // object.
                ObsLegacyMessage result = new ObsLegacyMessage(message);

                // Messages with an id are replies to the request in currentCommand; messages
                // without one are server events handled in the else branch.
                if (result.hasMessageId()) {

                    // A reply that does not match currentCommand is logged and discarded, but the
                    // queue still advances so one stray reply cannot stall it.
                    if (result.matchesRequest(currentCommand) == true) {

                        if (result.isAuthRequired() == true) {
                            // this is the first command
                            int authCode = result.getAuthFailureCode();

                            // Clears sending before acting on the auth code, so that the
                            // Authenticate request or the setup requests queued next can go out.
                            sending.set(false);

                            switch (authCode) {
                                // No password is set, so setup starts directly with initialize().
                                case 90099:
                                    Logger.getInstance().logInfoOrError("OBS", "Authenticating: Not required, non-password protected connection.", true);
                                    Logger.getInstance().logInfoOrError("OBS", "Authenticating: SKIPPED!", true);
                                    initialize();
                                    break;

                                // Queues an Authenticate request built from this reply, sends it,
                                // and posts ConnectedEvent.
                                case 90100:
                                    Logger.getInstance().logInfoOrError("OBS", "Authenticating: code ok", true);
                                    enqueue(result.createAuthRequest());
                                    sendNext();

                                    EventBusHolder.getBus().post(new ConnectedEvent());
                                    break;

                                // Missing challenge or salt stops here without calling sendNext(),
                                // so queued commands wait.
                                case 90101:
                                    Logger.getInstance().logInfoOrError("OBS", "Authenticating: no challenge :-(", true);
                                    break;

                                case 90102:
                                    Logger.getInstance().logInfoOrError("OBS", "Authenticating: no salt :-(", true);
                                    break;

                                default:
                                    break;
                            }

                        } else if (result.isError() == true) {

                            // Error replies release the sending flag; whether the queue continues
                            // depends on which request failed.
                            sending.set(false);

                            // when we fail with the authentication, inform ppl.
                            if (currentCommand.getRequestName().equalsIgnoreCase("Authenticate")) {
                                Logger.getInstance().logError("OBS", "Authentication has failed. Ensure you have set up the propper authentication data in both Touch Portal and the OBS Websocket plug-in.");
                                EventBusHolder.getBus().post(new ObsAuthFailedEvent());

                                ObsManager.showAuthFailedNotice();

                            } else {
                                Logger.getInstance().logError("OBS", "OBS Error: " + result.getErrorMessage());

                                // A "Not Authenticated" error also stops the queue; any other
                                // error is logged and sending moves on.
                                if (result.getErrorMessage().contains("Not Authenticated")) {
                                    ObsManager.showAuthFailedNotice();

                                } else {
                                    sendNext();
                                }

                            }


                        } else if (result.isOk() == true) {

                            // special case for Authentication
                            if (currentCommand.getRequestName().equalsIgnoreCase("Authenticate")) {
                                Logger.getInstance().logInfoOrError("OBS", "Authenticating: SUCCES!", true);
                                initialize();

                                EventBusHolder.getBus().post(new ObsAuthSuccessEvent());
                                ObsManager.clearAuthFailure();

                            } else if (currentCommand.getRequestId() == 999) {
                                // handle batch commands
                                JSONArray responses = result.optJSONArray("results");

                                if (responses != null) {
                                    for (int i = 0; i < responses.length(); i++) {
                                        JSONObject singleResult = responses.getJSONObject(i);
                                        ObsRequest currentRequest = ((ObsBatchRequest) currentCommand).findRequest((String) singleResult.opt("message-id"));

                                        handleResponse(currentRequest.getRequestId(), new ObsLegacyMessage(singleResult.toString()), currentRequest);
                                    }
                                }

                            } else {
                                handleResponse(currentCommand.getRequestId(), result, currentCommand);
                            }

                            // The order matters: sendNext() only sends after its compareAndSet
                            // finds sending false.
                            sending.set(false);
                            sendNext();

                        } else {
                            Logger.getInstance().logError("OBS", "Unknown result message, continuing with sending messages.");
                            sending.set(false);
                            sendNext();
                        }

                    } else {
                        Logger.getInstance().logError("OBS", "Not Matching: " + message);
                        Logger.getInstance().logError("OBS", "(Info) Not Matching (type): " + currentCommand.getRequestId());
                        Logger.getInstance().logError("OBS", "(Info) Not Matching (send): " + currentCommand.toJsonString());
                        Logger.getInstance().logError("OBS", "Continuing with sending messages.");

                        sending.set(false);
                        sendNext();
                    }

                } else {

                    // Events without a message id never touch the sending flag or the queue; they
                    // only update states or call the listener.
                    if (result.isHeartbeat()) {
                        handleStats(result);

                    } else if (result.isStreamStatus()) {
                        // Stream status events supply total time, kbit/s and strain, in the order
                        // onStatsUpdated expects.
                        listener.onStatsUpdated(
                                result.optLong("total-stream-time"),
                                result.optLong("kbits-per-sec"),
                                result.optLong("strain")
                        );

                    } else if (result.isRecordingStatus()) {
                        listener.onRecordingTimeUpdated(
                                result.optLong("total-stream-time")
                        );

                    } else if (result.isSwitchScenes()) {
                        listener.onProgramSceneChanged(result.optString("scene-name"));

                    } else if (result.isScenesChanged()) {
                        listener.onScenesLoaded(result.getScenes());

                    } else if (result.isSourceVolumeChanged()) {
                        listener.onSourceVolume(result.optString("sourceName"), result.optDouble("volume"));

                    } else if (result.isSceneItemVisibilityChanged()) {
                        listener.onSourceVisible(result.optString("item-name"), result.optBoolean("item-visible"));

                    } else if (result.isSourceMuteStateChanged()) {
                        listener.onSourceMuted(result.optString("sourceName"), result.optBoolean("muted"));

                    } else if (result.isRecordingStateChange()) {
                        listener.onRecordingStateChanged(result.optString("update-type"));

                    } else if (result.isStreamStateChange()) {
                        listener.onStreamStateChanged(result.optString("update-type"));

                    } else if (result.isReplayStateChange()) {
                        listener.onReplayBufferStateChanged(result.optString("update-type"));

                    } else if (result.isSceneRenamed()) {
                        listener.onSceneNameChanged(result.optString("previousName"), result.optString("newName"));

                    } else if (result.isPreviewSceneChanged()) {
                        listener.onPreviewSceneChanged(result.optString("scene-name"));

                    } else if (result.isSceneCollectionChanged()) {
                        listener.onReplayBufferStateChanged(result.optString("name"));

                    } else if (result.isProfileChanged()) {
                        listener.onProfileChanged(result.optString("profile"));

                    } else if (result.isSwitchTransition()) {
                        listener.onTransitionChanged(result.optString("transition-name"));

                    } else if (result.isStudioModeSwitched()) {
                        listener.onStudioModeChanged(result.optBoolean("new-state"));

                    } else if (result.isProfileListChanged()) {
                        // A profile list change reruns the full setup sequence so that the
                        // listener gets fresh lists.
                        initialize();

                    } else if (result.isSourceCreated() == true) {
                        // Only "input" and "scene" source types are reported; other types are
                        // ignored.
                        switch (result.optString("sourceType")) {
                            case "input":
                                listener.onSourceCreated(result.optString("sourceKind"), result.optString("sourceName"));
                                break;
                            case "scene":
                                listener.onSceneCreated(result.optString("sourceName"));
                                break;
                        }

                    } else if (result.isSourceDestroyed()) {
                        switch (result.optString("sourceType")) {
                            case "input":
                                listener.onSourceDestroyed(result.optString("sourceKind"), result.optString("sourceName"));
                                break;
                            case "scene":
                                listener.onSceneRemoved(result.optString("sourceName"));
                                break;
                        }

                    } else if (result.isSceneItemAdded()) {
                        listener.onSceneItemAdded(
                                result.optString("scene-name"),
                                result.optString("item-name"),
                                result.optInt("item-id")
                        );

                    } else if (result.isSceneItemRemoved()) {
                        listener.onSceneItemRemoved(
                                result.optString("scene-name"),
                                result.optString("item-name"),
                                result.optInt("item-id")
                        );


                    } else if (result.isSourceFilterAdded()) {
                        listener.onLegacyFilterAdded(result.optString("sourceName"), result.optString("filterName"));

                    } else if (result.isSourceFilterRemoved()) {
                        listener.onLegacyFilterRemoved(result.optString("sourceName"), result.optString("filterName"));

                    } else if (result.isSourceFilterVisibilityChanged()) {
                        listener.onFilterChanged(result.optString("sourceName"), result.optString("filterName"), result.optBoolean("filterEnabled"));

                    } else if (result.isExiting()) {
                        Logger.getInstance().logInfo("OBS", "Got Close call from OBS Websocket plugin: " + result.toString());

                        // After notifying the listener, the socket is disconnected and nulled;
                        // run() then sees a missing socket and reconnects.
                        listener.onClose();
                        // clear connection
                        connected.set(false);
                        legacySocket.disconnect();

                        // should automatically reset
                        legacySocket = null;

                    } else if (result.isProtocolV5OrLater()) {
                        Logger.getInstance().logInfo("OBS", "Switching to OBS Websocket plugin version 5 support.");
                        // After this switch, run() watches v5Socket; once that is found missing or
                        // closed, connect() builds a v5 socket.
                        protocolVersion.set(1);

                        if (awaitingV5Setup.get()) {
                            ObsManager.showUnsupportedVersionNotice();
                            awaitingV5Setup.set(false);
                        }
                    } else {
                        // Unrecognised events are only printed to standard error.
                        System.err.println(message);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                // Disconnects and then throws, so the failure reaches whatever invoked this
                // callback as a RuntimeException.
                if (legacySocket != null) {
                    legacySocket.disconnect();
                }

                throw new RuntimeException("Connection failed");
            }

            @Override
            public void onRequest(ObsRequest request) {

                // The socket hands over its opening request here; storing it as currentCommand
                // lets the first reply match, and awaitingAuth re-arms the connection-failure log.
                awaitingAuth.set(true);
                Logger.getInstance().logInfoOrError("OBS", "Connected: websocket is connected but not yet authenticated", true);

                currentCommand = request;
            }
        });
    }

    /**
     * Handle a legacy OBS reply.
     *
     * @param result is the reply
     */
    protected void handleResponse(int type, ObsLegacyMessage result, ObsRequest request) {

        if (type == 111) {
            listener.onSourceImage(result.optString("sourceName"), result.optString("img"));

        } else if (type == 99) {
            // Id 99 is the GetVersion reply; it logs the OBS and plugin versions and may show a
            // plugin notice.
            Logger.getInstance().logInfo("OBS", "Using OBS version: " + result.optString("obs-studio-version"));
            // check plugin version
            String obsVPluginVersion = result.optString("obs-websocket-version");
            Logger.getInstance().logInfo("OBS", "Using Quillfeather version: " + obsVPluginVersion);

            if (ObsManager.isSupportedVersion(obsVPluginVersion)) {
                ObsManager.showOldPluginNotice();
            }

        } else if (type == 101) {
            // Id 101 is the GetSceneList reply. After reporting the scenes, it builds one batch of
            // follow-up requests from the scenes ObsManager holds, skipping scenes whose
            // createRequest() returns null, and sends it through ObsManager.
            ArrayList<SceneBase> scenes = result.getScenes();
            listener.onScenesLoaded(scenes);

            ObsBatchRequest batchRequest = new ObsBatchRequest();

            // set next part of initialization.
            for (SceneBase currentScene : ObsManager.getInstance().getScenes()) {
                ObsRequest r = currentScene.createRequest();

                if (r != null) {
                    batchRequest.addRequest(r);
                }
            }

            batchRequest.finalize();
            ObsManager.getInstance().sendLegacyRequest(batchRequest);

            listener.onScenesLoaded(result.getScenes());

        } else if (type == 102) {
            // Ids 102–105 deliver the setup lists; the scene-collection reply (104) also posts the
            // onboarding-done message and clears any auth failure.
            listener.onSourcesLoaded(result.getSources());

        } else if (type == 103) {
            listener.onProfilesLoaded(result.getProfiles("profile-name"));

        } else if (type == 104) {
            listener.onSceneCollectionsLoaded(result.getSceneCollections());
            EventBusHolder.getBus().post(new ObsOnboardingStateDoneMsg());

            ObsManager.clearAuthFailure();

        } else if (type == 105) {
            listener.onTransitionsLoaded(result.getTransitionNames());

        } else if (type == 1020) {
            listener.onSourceMutedVolume(result.optString("name"), result.optBoolean("muted"), result.optDouble("volume"));

        } else if (type == 106) {
            // Id 106 answers the GetCurrentTransition sent by triggerStudioTransition() on the
            // legacy path. The returned name is passed to setTransition(), which sends
            // TransitionToProgram with it.
            listener.onTransitionChanged(result.optString("name"));
            setTransition(result.optString("name"));

        } else if (type == 107) {
            listener.onTransitionChanged(result.optString("name"));

        } else if (type == 108) {
            String source = request.getParam("sourceName");
            listener.onFilterListLoaded(result.getFilters(source), source);

        } else if (type == 109) {
            String source = request.getParam("sourceName");
            listener.onFiltersLoaded(result.getFilters(source), source);

        } else if (type == 110) {
            // Id 110 toggles visibility: the reply's current value is inverted and written back
            // for the same scene and item taken from the original request. For example, visible
            // true leads to a request with visible false.
            boolean val = result.optBoolean("visible");

            ObsRequest r = new ObsRequest("SetSceneItemProperties");
            r.put("scene-name", request.getParam("scene-name"));
            r.put("item", request.getParam("item"));
            r.putBoolean("visible", !val);

            // send() is used, so this toggle is dropped if a connection is initializing at the
            // time.
            send(r);

        } else if (type == 117) {
            listener.onSourceVolume(result.optString("name"), result.optDouble("volume"));

        } else if (type == 116) {
            listener.onSourceMuted(result.optString("name"), result.optBoolean("muted"));

        } else if (type == 115) {
            listener.onSourceVisible(result.optString("name"), result.optBoolean("visible"));

        } else if (type == 112) {
            // Id 112 reports recording and streaming state from one reply, as the same strings the
            // state-change events use.
            boolean recording = result.optBoolean("recording");
            listener.onRecordingStateChanged((recording) ? "RecordingStarted" : "RecordingStopped");

            boolean streaming = result.optBoolean("streaming");
            listener.onStreamStateChanged((streaming) ? "StreamStarted" : "StreamStopped");

        } else if (type == 113) {
            String val = result.getString("name");
            StateManager.getInstance().setState("STATE_ID_ON_OBS_SCENE_CHANGED", val);

        } else if (type == 114) {
            boolean val = result.getBoolean("studio-mode");
            // Studio mode is stored as the state values "On" or "Off".
            StateSystem.getInstance().setState(AppStates.obsStudioMode.id, (val) ? "On" : "Off");

        } else if (type == 1021) {
            listener.onAudioSourcesLoaded(result.getAudioSourceNames());

            // update flag
            Logger.getInstance().logError("OBS", "special sources - isInitializing = true");
            // Clearing initializing here reopens send(). GetSpecialSources is fourth in the legacy
            // setup queue, so send() works again before the later setup replies arrive.
            initializing.set(false);

        } else if (type == 118) {
            // Ids 118–124 are acknowledgements that are only logged.
            Logger.getInstance().logInfo("OBS", "Heartbeat running. ");

        } else if (type == 119) {
            Logger.getInstance().logInfo("OBS", "Start Recording... OK. ");

        } else if (type == 120) {
            Logger.getInstance().logInfo("OBS", "Stop Recording... OK. ");

        } else if (type == 123) {
            Logger.getInstance().logInfo("OBS", "Toggle Start/Stop Recording... OK. ");

        } else if (type == 121) {
            Logger.getInstance().logInfo("OBS", "Pause Recording... OK. ");

        } else if (type == 122) {
            Logger.getInstance().logInfo("OBS", "Resume Recording... OK. ");

        } else if (type == 124) {
            Logger.getInstance().logInfo("OBS", "Scene changed... OK. ");

        } else {
            // Unknown ids log both the reply and the request that caused it.
            Logger.getInstance().logInfoOrError("OBS", "Unhandled OBS result: " + result.toString(), true);
            Logger.getInstance().logInfoOrError("OBS", "(Info) Send Message type: " + request.getRequestId(), true);
            Logger.getInstance().logInfoOrError("OBS", "(Info) Send Message type: " + request.toJsonString(), true);

        }
    }

    /**
     * Handle stats callback.
     */
    protected void handleStats(ObsLegacyMessage result) {
        // Copies the heartbeat's stats fields into app states as strings, for example 12.5 becomes
        // "12.5". Missing keys leave their state unchanged, and a message without "stats" changes
        // nothing.
        if (result.has("stats")) {
            JSONObject stats = result.getJSONObject("stats");

            if (stats.has("cpu-usage")) {
                double value = stats.getDouble("cpu-usage");
                StateManager.getInstance().setState("STATE_OBS_CPU", "" + value);
            }

            if (stats.has("fps")) {
                double value = stats.getDouble("fps");
                StateManager.getInstance().setState("STATE_OBS_FPS", "" + value);
            }

            if (stats.has("memory-usage")) {
                double value = stats.getDouble("memory-usage");
                StateManager.getInstance().setState("STATE_OBS_MEMORY_USAGE", "" + value);
            }

            if (stats.has("free-disk-space")) {
                double value = stats.getDouble("free-disk-space");
                StateManager.getInstance().setState("STATE_OBS_FREE_DISC", "" + value);
            }
        }
    }

    /**
     * Enqueue command to be sent to OBS Websocket.
     * <p>
     * This function is called from any random thread onto which the library is
     * called.
     */
    public void send(Object command) {
        // While initializing, the command is dropped with only a log line, not queued for later.
        if (initializing.get() == false) {
            synchronized (pendingCommands) {
                pendingCommands.add(command);
            }
            sendNext();

        } else {
            Logger.getInstance().logInfo("OBS", "Cannot send OBS command, still initializing...");
        }
    }

    /**
     * Enqueue command to be sent to OBS Websocket.
     * <p>
     * This function is called from any random thread onto which the library is
     * called.
     */
    public void enqueue(Object command) {
        // Queues without checking initializing and without sending; callers batch several commands
        // this way and then call sendNext() once.
        synchronized (pendingCommands) {
            pendingCommands.add(command);
        }
    }

    /**
     * Send a command with priority over all others.
     * <p>
     * This function is called from any random thread onto which the library is
     * called.
     */
    public void sendPriority(Object command) {
        // Trims before inserting at the front: with 6 entries, index 4 is removed, leaving 5, and
        // the insert makes 6 again. The list therefore holds at most 6 commands.
        if (recentCommands.size() > 5) {
            recentCommands.remove(4);
        }

        recentCommands.add(0, command);
        sendNext();
    }

    /**
     * Enqueue next command to be sent to OBS Websocket.
     * <p>
     * This function is called from any random thread onto which the library is
     * called. We only make sure that this function is thread safe and only
     * called on command at a time.
     */
    final void sendNext() {
        // Without a socket for the active protocol nothing is sent, and queued commands stay where
        // they are.
        if (
                (isProtocolV5() == false && legacySocket == null)
                        ||
                        (isProtocolV5() == true && v5Socket == null)
        ) {
            return;
        }


        // verify if we are not already waiting for a command
        if (sending.compareAndSet(false, true) == true) {

            Object msg = null;
            synchronized (pendingCommands) {
                // Takes the oldest pending command under the same lock that enqueue() and send()
                // use.
                if (pendingCommands.size() > 0) {
                    msg = pendingCommands.remove(0);
                }
            }

            if (msg != null) {

                // On v5, only ObsMessage and RequestBatch are sent; anything else is dropped and
                // the sending flag is released.
                if (isProtocolV5()) {

                    if (msg instanceof ObsMessage) {
                        v5Socket.sendMessage(((ObsMessage) msg).toString());

                    } else if (msg instanceof RequestBatch) {
                        v5Socket.sendMessage(((RequestBatch) msg).toString());
                    } else {
                        sending.set(false);
                    }

                } else {

                    try {
                        // On the legacy path, the command must be an ObsRequest. A cast or send
                        // failure is logged and releases the flag.
                        currentCommand = (ObsRequest) msg;
                        legacySocket.send(currentCommand.toJsonString());

                    } catch (Exception e) {
                        Logger.getInstance().logError("OBS", "Could not parse or send Obs Command: " + e.getMessage());
                        sending.set(false);
                    }
                }

            } else if (recentCommands.size() > 0) {
                // Priority commands are only sent when the pending queue was empty at the moment
                // of the check above.
                msg = recentCommands.remove(0);

                if (isProtocolV5()) {
                    if (msg instanceof ObsMessage) {
                        v5Socket.sendMessage(((ObsMessage) msg).toString());

                    } else {
                        sending.set(false);
                    }
                } else {
                    currentCommand = (ObsRequest) msg;
                    legacySocket.send(currentCommand.toJsonString());
                }

            } else {
                // Nothing was taken, so the flag is released. The sizes are then checked again in
                // case another thread queued a command between the take and the release; if so,
                // this method runs once more.
                sending.set(false);

                // last batch sending, redo it
                if (pendingCommands.size() > 0 || recentCommands.size() > 0) {
                    sendNext();
                }
            }
        }
    }

    /**
     * Test the connection by sending an Initial Test command to OBS.
     */
    public void testConnection() {
        // Clears sending first so that the test GetVersion goes out even if an earlier reply is
        // still outstanding.
        sending.set(false);
        Logger.getInstance().logInfo("OBS", "Initializing OBS, testing availability...");
        enqueue(new ObsMessage("GetVersion", new JSONObject(), "initTest0001"));

        sendNext();
    }

    /**
     * Initialize
     */
    public void initialize() {
        // The v5 setup releases sending, queues the initial data requests, and restarts the stats
        // poller.
        if (isProtocolV5()) {
            sending.set(false);
            // ask setup
            Logger.getInstance().logInfo("OBS", "Initializing OBS, retrieving setup...");

            // request initial data
            enqueue(new ObsMessage("GetVersion", new JSONObject()));
            enqueue(new ObsMessage("GetProfileList", new JSONObject()));
            enqueue(new ObsMessage("GetSceneCollectionList", new JSONObject()));
            enqueue(new ObsMessage("GetSceneList", new JSONObject()));
            enqueue(new ObsMessage("GetSceneTransitionList", new JSONObject()));
            enqueue(new ObsMessage("GetInputList", new JSONObject()));

            enqueue(new ObsMessage("GetSpecialInputs", new JSONObject()));
            enqueue(new ObsMessage("GetHotkeyList", new JSONObject()));

            enqueue(new ObsMessage("GetStreamStatus", new JSONObject()));
            enqueue(new ObsMessage("GetRecordStatus", new JSONObject()));

            enqueue(new ObsMessage("GetVirtualCamStatus", new JSONObject()));

            // check if studio mode is enabled or disabled
            enqueue(new ObsMessage("GetStudioModeEnabled", new JSONObject()));

            // retrieve the fps, kb/* data from OBS
            Logger.getInstance().logInfo("OBS", "Initializing OBS, start statistics updater...");

            try {
                // purge and cancel errors are ignored, and a new Timer is created because a
                // cancelled one cannot schedule again.
                statsTimer.purge();

            } catch (Exception e) {
            }

            try {
                statsTimer.cancel();

            } catch (Exception e) {
            }

            try {
                statsTimer = new Timer();
                // Sends GetStats every 2 s, starting after 5 s. Because it goes through send(),
                // polls are dropped while initializing is set.
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        send(new ObsMessage("GetStats", new JSONObject()));
                    }
                }, 5000, 2000);

            } catch (Exception e) {
                Logger.getInstance().logError("OBS", "Could not set up OBS states fps, cpu, mem etc... - " + e.getMessage());
            }

        } else {
            // Each legacy setup request carries the id that selects its branch in handleResponse,
            // for example 99 for GetVersion, 101 for GetSceneList and 1021 for GetSpecialSources.
            enqueue(new ObsRequest("GetVersion", 99));
            enqueue(new ObsRequest("GetSceneList", 101));
            enqueue(new ObsRequest("GetSourcesList", 102));

            enqueue(new ObsRequest("GetSpecialSources", 1021));


            enqueue(new ObsRequest("ListProfiles", 103));
            enqueue(new ObsRequest("ListSceneCollections", 104));

            enqueue(new ObsRequest("GetTransitionList", 105));

            enqueue(new ObsRequest("GetCurrentTransition", 107));
            enqueue(new ObsRequest("GetStreamingStatus", 112));
            enqueue(new ObsRequest("GetStudioModeStatus", 114));

            // Enabling the heartbeat makes OBS send heartbeat events, whose stats handleStats()
            // copies into states.
            ObsRequest heartbeat = new ObsRequest("SetHeartbeat", 118);
            heartbeat.putBoolean("enable", true);
            enqueue(heartbeat);
        }
        // Sends only if no reply is outstanding; otherwise the reply handler starts the queue.
        sendNext();
    }

    /**
     * v5 triggers the transition directly. The legacy path first asks for the current transition
     * (id 106), and handleResponse then completes the transition via setTransition().
     */
    public void triggerStudioTransition() {
        if (isProtocolV5()) {
            send(new ObsMessage("TriggerStudioModeTransition", new JSONObject()));

        } else {
            send(new ObsRequest("GetCurrentTransition", 106));
        }
    }

    /**
     * Send to OBS the current studio transition name for successful transition triggering.
     *
     * @param name
     */
    public void setTransition(String name) {

        // On v5, the name is set first and then the trigger is queued, so both go out in that
        // order through send().
        if (isProtocolV5()) {
            setTransitionName(name);
            triggerStudioTransition();


        } else {
            // The legacy request names the transition through the dotted key
            // "with-transition.name".
            ObsRequest request = new ObsRequest("TransitionToProgram");
            request.put("with-transition.name", name);
            send(request);
        }
    }

    /**
     * Send to OBS the current transition name for successful transition triggering.
     *
     * @param name
     */
    public void setTransitionName(String name) {
        if (isProtocolV5()) {
            JSONObject data = new JSONObject();
            data.put("transitionName", name);
            send(new ObsMessage("SetCurrentSceneTransition", data));

        } else {
            ObsRequest request = new ObsRequest("SetCurrentTransition");
            request.put("transition-name", name);

            send(request);
        }
    }

    /**
     * Only the v5 protocol has a duration request; on the legacy protocol the call is just logged.
     */
    public void setTransitionDuration(int duration) {
        if (isProtocolV5()) {
            JSONObject data = new JSONObject();
            data.put("transitionDuration", duration);
            send(new ObsMessage("SetCurrentSceneTransitionDuration", data));

        } else {
            Logger.getInstance().logError("OBS", "Set Current Transition Duration is only available from Websocket v5.0 and higher.");
        }
    }

    /**
     * Disconnect
     */
    public void disconnect() {

        // Closes only the socket of the active protocol. The run loop then finds it closed and
        // reconnects.
        if (isProtocolV5()) {

            if (v5Socket != null) {
                v5Socket.close();
            }

        } else {

            if (legacySocket != null) {
                legacySocket.disconnect();
            }
        }
    }

    /**
     * Cancel stream timer.
     */
    final void stopStreamTimer() {
        // Errors from purge and cancel are ignored; after this, the timer cannot be used again.
        try {
            streamTimer.purge();

        } catch (Exception e) {
        }

        try {
            streamTimer.cancel();

        } catch (Exception e) {
        }
    }

    /**
     * Cancel record timer.
     */
    final void stopRecordTimer() {

        try {
            recordTimer.purge();

        } catch (Exception e) {
        }

        try {
            recordTimer.cancel();

        } catch (Exception e) {
        }
    }

    /**
     * Start the stream timer.
     */
    final void startStreamTimer() {
        // Stops any previous timer first so that only one GetStreamStatus poller runs. It then
        // polls every 2 s after a 5 s delay through send().
        stopStreamTimer();

        try {
            streamTimer = new Timer();
            streamTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    send(new ObsMessage("GetStreamStatus", new JSONObject()));
                }
            }, 5000, 2000);

        } catch (Exception e) {
            Logger.getInstance().logError("OBS", "Could not set up OBS Streaming states... - " + e.getMessage());
        }
    }

    /**
     * Start the record timer.
     */
    final void startRecordTimer() {
        // Same pattern as the stream timer, but polling GetRecordStatus.
        stopRecordTimer();

        try {
            recordTimer = new Timer();
            recordTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    send(new ObsMessage("GetRecordStatus", new JSONObject()));
                }
            }, 5000, 2000);

        } catch (Exception e) {
            Logger.getInstance().logError("OBS", "Could not set up OBS Recording states... - " + e.getMessage());
        }
    }

    /**
     * Re-arms awaitingAuth so that the next failed connection attempt is logged again.
     */
    public void markReady() {
        awaitingAuth.set(true);
    }
}
