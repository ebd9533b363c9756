/*
 * Handles the traffic of an OBS WebSocket connection. Replies to requests arrive in onResponse and
 * server events arrive in onEvent. Both become calls on the connection's listener, writes to the
 * app's state stores, event-bus posts and follow-up requests. All shared state lives on the
 * ObsConnection passed in: the initializing flag decides whether status replies also report
 * recording and streaming state, the sending flag is cleared after each reply before sendNext
 * runs, and lastPollTime carries the previous stream byte count between polls. Scene and input
 * list replies fan out into batched requests, whose op-code-9 replies come back through
 * onResponse.
 */
package app.obs2;

import app.obs.events.ConnectedEvent;
import app.obs.events.PageChangedEvent;
import app.obs.events.ObsOnboardingStateDoneMsg;
import app.obs.items.InputSource;
import app.obs.items.ObsMessage;
import app.obs.items.ObsMessageListener;
import app.obs.items.ObsResponse;
import app.obs.items.RequestBatch;
import app.obs.items.Scene2;
import app.obs.ObsLocalStates;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps no state of its own; every method reads or changes fields of the wrapped connection, so
 * the two must stay in step.
 */
class ObsConnectionMessageListener implements ObsMessageListener {
    /**
     * Supplies the listener, the initializing and sending flags, lastPollTime, and the timer and
     * test methods used below.
     */
    final ObsConnection connection;

    ObsConnectionMessageListener(ObsConnection connection) {
        this.connection = connection;
    }

    /**
     * Runs once the server has identified the client: logs, posts ConnectedEvent on the bus,
     * starts the connection test, then tells the listener it is ready, in that order.
     */
    @Override
    public void onIdentified() {
        Logger.getInstance().logInfo("OBS", "Connected with plugin v5.");
        EventBusHolder.getBus().post(new ConnectedEvent());
        this.connection.testConnection();
        this.connection.listener.onReady();
    }

    @Override
    public void onResponse(ObsMessage receivedPacket) {
        // The order of the checks matters. The named polling responses come first. Batch replies
        // (op code 9) and failed non-custom requests are checked next. Custom "tpc_" requests follow, and
        // everything else is handled last.
        String requestType = receivedPacket.getSuccessfulRequestType();
        // A GetVersion reply tagged "initTest0001" is the answer to the connection test and starts
        // initialization; any other GetVersion reply only logs the reported versions.
        if (requestType.equalsIgnoreCase("GetVersion")) {
            if (receivedPacket.getMessageId().equalsIgnoreCase("initTest0001")) {
                this.connection.initialize();
            } else {
                // The versions are read from the nested path d.responseData, using the keys
                // obsVersion and obsWebSocketVersion.
                String obsVersion = receivedPacket.getNestedString("d", "responseData", "obsVersion");
                String pluginVersion = receivedPacket.getNestedString("d", "responseData", "obsWebSocketVersion");
                Logger.getInstance().logInfo("OBS", "Using OBS version: " + obsVersion);
                Logger.getInstance().logInfo("OBS", "Using Fenwick version: " + pluginVersion);
            }
        } else if (requestType.equalsIgnoreCase("GetStats")) {
            // The stats reply updates the CPU, FPS, memory and disk-space states. Each field is
            // written only when it is present.
            JSONObject receivedData = receivedPacket.getResponseData();
            if (receivedData != null) {
                // The double negation means: continue only if the key exists and is not JSON null.
                // The same guard is used for every optional field in these polling branches.
                if (!(!receivedData.has("cpuUsage") || receivedData.isNull("cpuUsage"))) {
                    // Values are stored as strings built from the double, so 12.5 is stored as
                    // "12.5".
                    StateManager.getInstance().setState("STATE_OBS_CPU", "" + receivedData.getDouble("cpuUsage"));
                }
                if (!(!receivedData.has("activeFps") || receivedData.isNull("activeFps"))) {
                    StateManager.getInstance().setState("STATE_OBS_FPS", "" + receivedData.getDouble("activeFps"));
                }
                if (!(!receivedData.has("memoryUsage") || receivedData.isNull("memoryUsage"))) {
                    StateManager.getInstance().setState("STATE_OBS_MEMORY_USAGE", "" + receivedData.getDouble("memoryUsage"));
                }
                if (!(!receivedData.has("availableDiskSpace") || receivedData.isNull("availableDiskSpace"))) {
                    StateManager.getInstance().setState("STATE_OBS_FREE_DISC", "" + receivedData.getDouble("availableDiskSpace"));
                }
            }
        } else if (requestType.equalsIgnoreCase("GetRecordStatus")) {
            JSONObject receivedData = receivedPacket.getResponseData();
            if (receivedData != null) {
                if (!(!receivedData.has("outputDuration") || receivedData.isNull("outputDuration"))) {
                    // outputDuration is in milliseconds; multiplying by 0.001 and rounding gives
                    // whole seconds, so 90,600 ms is stored as "91".
                    StateManager.getInstance().setState("STATE_OBS_TOTAL_RECORDING_TIME", "" + Math.round(receivedData.getDouble("outputDuration") * 0.001d));
                }
                // While initializing, this reply also reports the recording state to the listener.
                // Afterwards only the duration is updated here, and state changes come from
                // RecordStateChanged events.
                if (this.connection.initializing.get()) {
                    boolean isRecording = receivedPacket.isOutputActive();
                    this.connection.listener.onRecordingStateChanged(isRecording ? "RecordingStarted" : "RecordingStopped");
                }
            }
        } else if (requestType.equalsIgnoreCase("GetStreamStatus")) {
            JSONObject receivedData = receivedPacket.getResponseData();
            if (receivedData != null) {
                if (!(!receivedData.has("outputBytes") || receivedData.isNull("outputBytes"))) {
                    long currentBytes = receivedData.getLong("outputBytes");
                    // lastPollTime holds the previous outputBytes value, not a time. The byte
                    // delta is halved, multiplied by 0.001 and then by 8. Example: previous
                    // 1,000,000 and current 1,250,000 give 250,000 × 0.5 × 0.001 × 8 = 1000.0.
                    StateManager.getInstance().setState("STATE_OBS_KILOBITS_PER_SEC", "" + ((((double) (currentBytes - this.connection.lastPollTime)) * 0.5d) * 0.001d) * 8.0d);
                    // Storing the current count makes the next poll measure only the bytes sent
                    // since this one.
                    this.connection.lastPollTime = currentBytes;
                }
                if (!(!receivedData.has("outputDuration") || receivedData.isNull("outputDuration"))) {
                    StateManager.getInstance().setState("STATE_OBS_TOTAL_STREAM_TIME", "" + Math.round(receivedData.getDouble("outputDuration") * 0.001d));
                }
                // The strain is computed only when both frame counters exist and neither is JSON
                // null.
                if (!(!receivedData.has("outputTotalFrames") || receivedData.isNull("outputTotalFrames") || !receivedData.has("outputSkippedFrames"))) {
                    if (!receivedData.isNull("outputSkippedFrames")) {
                        long framesTotal = receivedData.getLong("outputTotalFrames");
                        // Skipped frames as a percentage of total frames: 30 of 6000 gives 0.5. A
                        // total of zero makes the double division yield NaN or Infinity, and that
                        // text is stored.
                        StateManager.getInstance().setState("STATE_OBS_STRAIN", "" + ((((double) receivedData.getLong("outputSkippedFrames")) / ((double) framesTotal)) * 100.0d));
                    }
                }
                // As with recording, the stream state is pushed to the listener only during
                // initialization.
                if (this.connection.initializing.get()) {
                    boolean isStreaming = receivedPacket.isOutputActive();
                    this.connection.listener.onStreamStateChanged(isStreaming ? "StreamStarted" : "StreamStopped");
                }
            }
        } else if (receivedPacket.getOpCode() == 9) {
            // Batch response: each entry carries its own request type
            for (ObsResponse response : receivedPacket.getBatchResults()) {
                // Entries with a blank request type are skipped. Entries of any type not listed
                // below are ignored without logging.
                String batchRequestType = response.getRequestType();
                if (!batchRequestType.isBlank()) {
                    if (batchRequestType.equalsIgnoreCase("GetSourceFilterList")) {
                        // The batch requests use the scene name as the requestId, so the name is
                        // read back from there.
                        String shownScene = response.optString("requestId");
                        this.connection.listener.onFiltersLoaded(response.getFilters(), shownScene);
                        // The onboarding-done message is posted once for each filter-list entry in
                        // the batch, not once for each batch.
                        EventBusHolder.getBus().post(new ObsOnboardingStateDoneMsg());
                    } else if (batchRequestType.equalsIgnoreCase("GetSceneItemList")) {
                        String sceneName = response.optString("requestId");
                        // The scene name read from requestId is also passed to getSceneItems to
                        // tag the parsed items.
                        this.connection.listener.onSceneItemsLoaded(sceneName, response.getSceneItems(sceneName));
                    } else if (batchRequestType.equalsIgnoreCase("GetInputMute")) {
                        String inputName = response.optString("requestId");
                        // For mute and volume entries the requestId carries the input name. The
                        // value keys are inputMuted and inputVolumeDb.
                        boolean muted = response.getBooleanValue("inputMuted");
                        this.connection.listener.onSourceMuted(inputName, muted);
                    } else if (batchRequestType.equalsIgnoreCase("GetInputVolume")) {
                        String inputName = response.optString("requestId");
                        this.connection.listener.onVolumeChanged(inputName, response.getDoubleValue("inputVolumeDb"));
                    }
                }
            }
        } else if (!receivedPacket.isRequestSuccessful() && !receivedPacket.getMessageId().startsWith("tpc_")) {
            // Only a failed connection test is retried, after a 250 ms pause on this thread. Any
            // other failed request is only logged. Failed "tpc_" requests skip this branch and are
            // reported by the next one.
            if (receivedPacket.getMessageId().equalsIgnoreCase("initTest0001")) {
                ThreadUtils.sleep(250L);
                this.connection.testConnection();
            } else {
                Logger.getInstance().logError("OBS", "Request failed: " + receivedPacket.describeError());
            }
        } else if (receivedPacket.getMessageId().startsWith("tpc_")) {
            // Builds the result of a custom request for the page layer, keyed by the
            // ObsLocalStates codes. Both failed and successful replies arrive here.
            StringMap customRequestInfo = new StringMap();
            customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_ID.code, receivedPacket.getRequestId());
            customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_TYPE.code, receivedPacket.getRequestType());
            JSONObject statusResponse = receivedPacket.getRequestStatus();
            if (statusResponse != null) {
                // A missing "result" flag counts as failure.
                boolean isSuccessful = statusResponse.optBoolean("result", false);
                customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_STATE.code, isSuccessful ? "1" : "0");
                if (isSuccessful) {
                    customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_FAILURE_CODE.code, "0");
                } else {
                    // On failure the server's status code is stored. If the status object has no
                    // "code", 998 is used instead.
                    customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_FAILURE_CODE.code, "" + statusResponse.optInt("code", 998));
                }
            } else {
                // With no status object at all the request is marked failed with code 999, so both
                // the state and failure-code entries are always filled.
                customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_STATE.code, "0");
                customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_FAILURE_CODE.code, "999");
            }
            // The variable is reused for the response payload. An absent payload is stored as "{}"
            // so the raw-data entry always holds JSON text.
            statusResponse = receivedPacket.getResponseData();
            if (statusResponse == null) {
                customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_RAWDATA.code, "{}");
            } else {
                customRequestInfo.put(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_RAWDATA.code, statusResponse.toString());
            }
            // The event is keyed by the request id, so the custom request's sender can match the
            // reply.
            PageChangedEvent pc = new PageChangedEvent(receivedPacket.getRequestId());
            pc.setInfo(customRequestInfo);
            EventBusHolder.getBus().post(pc);
        } else if (requestType.equalsIgnoreCase("GetSourceScreenShot")) {
            // For screenshots the message id is the source name, and it is passed to the listener
            // as given.
            String screenSource = receivedPacket.getMessageId();
            this.connection.listener.onSourceImage(screenSource, receivedPacket.getImageData());
        } else if (!(requestType.equalsIgnoreCase("SetCurrentProgramScene") || requestType.equalsIgnoreCase("SetCurrentSceneCollection") || requestType.equalsIgnoreCase("SetSceneItemEnabled") || requestType.equalsIgnoreCase("SetSourceFilterEnabled") || requestType.equalsIgnoreCase("StartRecord") || requestType.equalsIgnoreCase("ToggleRecord") || requestType.equalsIgnoreCase("ResumeRecord") || requestType.equalsIgnoreCase("PauseRecord") || requestType.equalsIgnoreCase("StopRecord") || requestType.equalsIgnoreCase("StartStream") || requestType.equalsIgnoreCase("StopStream") || requestType.equalsIgnoreCase("ToggleInputMute") || requestType.equalsIgnoreCase("SetInputMute") || requestType.equalsIgnoreCase("SetInputVolume") || requestType.equalsIgnoreCase("SetStudioModeEnabled") || requestType.equalsIgnoreCase("SetCurrentPreviewScene") || requestType.equalsIgnoreCase("TriggerStudioModeTransition") || requestType.equalsIgnoreCase("SetCurrentSceneTransition") || requestType.equalsIgnoreCase("TriggerMediaInputAction") || requestType.equalsIgnoreCase("StartReplayBuffer") || requestType.equalsIgnoreCase("SaveSourceScreenshot"))) {
            // Collects the special audio inputs in the order desktop1, mic1, desktop2, mic2 and so
            // on, up to desktop9 and mic9. Missing or null slots are skipped. If the reply has no
            // data, the listener receives an empty list.
            if (requestType.equalsIgnoreCase("GetSpecialInputs")) {
                Logger.getInstance().logInfo("OBS", "Received special inputs.");
                ArrayList<String> list = new ArrayList<>();
                JSONObject receivedData = receivedPacket.getResponseData();
                if (receivedData != null) {
                    for (int b = 1; b < 10; b++) {
                        if (receivedData.has("desktop" + b)) {
                            if (!receivedData.isNull("desktop" + b)) {
                                list.add(receivedData.getString("desktop" + b));
                            }
                        }
                        if (receivedData.has("mic" + b)) {
                            if (!receivedData.isNull("mic" + b)) {
                                list.add(receivedData.getString("mic" + b));
                            }
                        }
                    }
                }
                this.connection.listener.onAudioSourcesLoaded(list);
            } else if (requestType.equalsIgnoreCase("GetSceneList")) {
                Logger.getInstance().logInfo("OBS", "Received list of Scenes.");
                // The listener gets the scene list first, then the program and preview scenes. The
                // loop below then reads the scenes back from ObsManager.
                this.connection.listener.onScenesLoaded(receivedPacket.getScenes());
                this.connection.listener.onProgramSceneChanged(receivedPacket.getCurrentProgramSceneName());
                this.connection.listener.onPreviewSceneChanged(receivedPacket.getCurrentPreviewSceneName());
                // For each Scene2, an item-list request and a filter-list request are batched.
                // Builders that return null are skipped, and other SceneBase kinds add nothing.
                RequestBatch itemlistBatch = new RequestBatch();
                RequestBatch filterBatch = new RequestBatch();
                for (SceneBase sceneBase : ObsManager.getInstance().getScenes()) {
                    if (sceneBase instanceof Scene2) {
                        ObsMessage v = ((Scene2) sceneBase).buildSceneItemListRequest();
                        if (v != null) {
                            itemlistBatch.addRequest(v);
                        }
                        v = ((Scene2) sceneBase).buildFilterListRequest();
                        if (v != null) {
                            filterBatch.addRequest(v);
                        }
                    }
                }
                // The filter batch is finalized and sent before the item-list batch. Their replies
                // return through the op-code-9 branch.
                filterBatch.finalize();
                ObsManager.getInstance().sendBatchRequest(filterBatch);
                itemlistBatch.finalize();
                ObsManager.getInstance().sendBatchRequest(itemlistBatch);
            } else if (requestType.equalsIgnoreCase("GetSceneItemList")) {
                // A non-batched item-list reply is matched to the scene whose pending request id
                // equals the message id. The match ignores case.
                for (SceneBase sceneBase2 : ObsManager.getInstance().getScenes()) {
                    // Matched scenes are cast to Scene2. The pending id is cleared so a later
                    // reply cannot match again, and then the scene's filters are refreshed.
                    if (sceneBase2.getPendingRequestId().equalsIgnoreCase(receivedPacket.getMessageId())) {
                        ((Scene2) sceneBase2).setSceneItems(receivedPacket.getSceneItems(sceneBase2.getName()));
                        sceneBase2.setPendingRequestId("");
                        ((Scene2) sceneBase2).refreshFilters(true);
                    }
                }
            } else if (requestType.equalsIgnoreCase("GetGroupSceneItemList")) {
                // For group items the request id is passed as the group name, and the items are
                // parsed with an empty scene name.
                this.connection.listener.onGroupItemsLoaded(receivedPacket.getRequestId(), receivedPacket.getSceneItems(""));
            } else if (requestType.equalsIgnoreCase("GetSceneItemEnabled")) {
                // The message id shows why the enabled state was asked for: "sourceToggle-" flips
                // the item, "reqVisibility-" reports the state, and anything else is logged.
                boolean isActive = receivedPacket.isSceneItemEnabled();
                if (receivedPacket.getMessageId().startsWith("sourceToggle-")) {
                    // Message id has the form "sourceToggle-<itemId>-<sceneName>"
                    String toggleSrc = receivedPacket.getMessageId().replace("sourceToggle-", "");
                    // Example: "sourceToggle-12-Main Scene" becomes "12-Main Scene", the first
                    // dash gives id 12 and scene "Main Scene". A non-numeric id leaves sceneItemId
                    // at 0.
                    int sceneItemId = 0;
                    int i = toggleSrc.indexOf("-");
                    if (i != -1) {
                        try {
                            sceneItemId = Integer.parseInt(toggleSrc.substring(0, i));
                        } catch (Exception e) {
                        }
                        String sceneName = toggleSrc.substring(i + 1);
                        JSONObject data = new JSONObject();
                        data.put("sceneName", sceneName);
                        data.put("sceneItemId", sceneItemId);
                        // Requests the opposite of the current state, which makes the
                        // read-then-set pair act as a toggle.
                        data.put("sceneItemEnabled", !isActive);
                        // The set request is handed to sendRequestLater rather than sent at once.
                        // It comes back here as a SetSceneItemEnabled reply, which the action list
                        // above ignores.
                        ObsManager.getInstance().sendRequestLater(new ObsMessage("SetSceneItemEnabled", data));
                    } else {
                        // With no dash after the prefix, the id and scene cannot be separated, so
                        // the toggle is dropped and logged.
                        Logger.getInstance().logError("OBS", "Could not toggle scene item as the result is corrupted: " + receivedPacket.toString());
                    }
                } else if (receivedPacket.getMessageId().startsWith("reqVisibility-")) {
                    String source = receivedPacket.getMessageId().replace("reqVisibility-", "");
                    // Parsed the same way as the toggle id, and 0 is used when the number is
                    // invalid. The remainder after the dash is passed on as the source.
                    int sceneItemId = 0;
                    int i = source.indexOf("-");
                    if (i != -1) {
                        try {
                            sceneItemId = Integer.parseInt(source.substring(0, i));
                        } catch (Exception e2) {
                        }
                        source = source.substring(i + 1);
                        // The enabled flag is read again from the payload with a default of false.
                        // A reply without a payload makes getResponseData return null here.
                        this.connection.listener.onSourceEnabled(source, sceneItemId, receivedPacket.getResponseData().optBoolean("sceneItemEnabled", false));
                    } else {
                        Logger.getInstance().logError("OBS", "Could not get scene item visibility as the result is corrupted: " + receivedPacket.toString());
                    }
                } else {
                    Logger.getInstance().logError("OBS", "Trying to retrieve scene item states incorrectly: " + receivedPacket.toString());
                }
            } else if (requestType.equalsIgnoreCase("GetSourceFilterList")) {
                Logger.getInstance().logError("OBS", "GetSourceFilterList has not been implemented!");
            } else if (requestType.equalsIgnoreCase("GetInputVolume")) {
                // A source's text field acts as its pending-request marker. The source whose text
                // equals the reply's message id takes the volume, clears the marker, then asks for
                // its mute state.
                for (ObsSource s : ObsManager.getInstance().getSources()) {
                    if (s.getText().equalsIgnoreCase(receivedPacket.getMessageId())) {
                        s.setVolumeDb(receivedPacket.getInputVolumeDb());
                        s.setText("");
                        s.requestMuteState(true);
                    }
                }
            } else if (requestType.equalsIgnoreCase("GetInputMute")) {
                for (ObsSource s2 : ObsManager.getInstance().getSources()) {
                    if (s2.getText().equalsIgnoreCase(receivedPacket.getMessageId())) {
                        // The muted flag is stored through setEnabled. The marker is cleared as
                        // with volume.
                        s2.setEnabled(receivedPacket.isInputMuted());
                        s2.setText("");
                    }
                }
            } else if (requestType.equalsIgnoreCase("GetInputList")) {
                Logger.getInstance().logInfo("OBS", "Received list of Sources.");
                // After the listener loads the inputs, each source asks for its volume directly,
                // and a volume and mute request for it are also batched.
                this.connection.listener.onSourcesLoaded(receivedPacket.getInputs());
                RequestBatch sourceBatch = new RequestBatch();
                for (ObsSource sBase : ObsManager.getInstance().getSources()) {
                    // Each source requests its volume at once, and a volume and a mute query are
                    // batched for it. The cast assumes every source is an InputSource.
                    sBase.requestVolume(true);
                    // The cast assumes every source returned by ObsManager is an InputSource. Any
                    // other kind throws here.
                    ObsMessage m = ((InputSource) sBase).buildVolumeRequest();
                    if (m != null) {
                        sourceBatch.addRequest(m);
                    }
                    m = null;
                    m = ((InputSource) sBase).buildMuteRequest();
                    if (m != null) {
                        sourceBatch.addRequest(m);
                    }
                    m = null;
                }
                // The batch is sent only after every source has been added. Its replies return
                // through the op-code-9 branch.
                sourceBatch.finalize();
                ObsManager.getInstance().sendBatchRequest(sourceBatch);
            } else if (requestType.equalsIgnoreCase("GetSceneCollectionList")) {
                Logger.getInstance().logInfo("OBS", "Received list of Scene Collections.");
                this.connection.listener.onSceneCollectionsLoaded(receivedPacket.getSceneCollections());
            } else if (requestType.equalsIgnoreCase("GetProfileList")) {
                Logger.getInstance().logInfo("OBS", "Received list of Profiles.");
                this.connection.listener.onProfilesLoaded(receivedPacket.getProfiles());
            } else if (requestType.equalsIgnoreCase("GetSceneTransitionList")) {
                Logger.getInstance().logInfo("OBS", "Received lost if Transitions");
                this.connection.listener.onTransitionsLoaded(receivedPacket.getTransitions());
            } else if (requestType.equalsIgnoreCase("GetRecordStatus")) {
                boolean isRecording = receivedPacket.isOutputActive();
                this.connection.listener.onRecordingStateChanged(isRecording ? "RecordingStarted" : "RecordingStopped");
            } else if (requestType.equalsIgnoreCase("GetStreamStatus")) {
                boolean isStreaming = receivedPacket.isOutputActive();
                this.connection.listener.onStreamStateChanged(isStreaming ? "StreamStarted" : "StreamStopped");
            } else if (requestType.equalsIgnoreCase("GetRecordStatus")) {
                boolean isRecording = receivedPacket.isOutputActive();
                this.connection.listener.onRecordingStateChanged(isRecording ? "RecordingStarted" : "RecordingStopped");
            } else if (requestType.equalsIgnoreCase("GetHotkeyList")) {
                // The hotkey names are passed to the listener as returned by the reply.
                ArrayList<String> hotkeys = receivedPacket.getHotkeys();
                this.connection.listener.onHotkeysLoaded(hotkeys);
            } else if (requestType.equalsIgnoreCase("GetStudioModeEnabled")) {
                Logger.getInstance().logError("OBS", "getstudiomodeenabled - isInitializing = false");
                // The studio-mode reply ends the initializing phase. From here on, record and
                // stream polls no longer push state changes to the listener.
                this.connection.initializing.set(false);
                boolean studioMode = receivedPacket.isStudioModeEnabled();
                // The flag is written to the app state as "On" or "Off".
                StateSystem.getInstance().setState(AppStates.obsStudioMode.id, studioMode ? "On" : "Off");
            } else if (requestType.equalsIgnoreCase("GetVirtualCamStatus")) {
                // The virtual-camera flag defaults to false when absent. A reply without a payload
                // makes getResponseData return null.
                boolean outputActive = receivedPacket.getResponseData().optBoolean("outputActive", false);
                StateSystem.getInstance().setState(AppStates.obsVirtualCamState.id, outputActive ? "On" : "Off");
            } else if (!requestType.equalsIgnoreCase("SetCurrentProfile")) {
                Logger.getInstance().logError("OBS", "Unhandled Message: " + receivedPacket.toString());
            }
        }
        // Runs after the dispatch, whichever branch handled the reply, and only if no exception
        // was thrown above. Clearing the flag before sendNext lets the connection send its next
        // request.
        this.connection.sending.set(false);
        this.connection.sendNext();
    }

    @Override
    public void onOutgoingMessage(String message) {
        // Send failures are written to standard error with the message text and are not retried.
        System.err.println("(Send failed) " + message);
    }

    @Override
    public void onEvent(ObsMessage event) {
        // Events are matched by type name. Several types below have empty branches so they are
        // deliberately ignored rather than logged as unhandled.
        if (event.isEventType("CurrentSceneChanged")) {
            // Both CurrentSceneChanged and CurrentProgramSceneChanged report the program scene to
            // the listener.
            this.connection.listener.onProgramSceneChanged(event.getSceneName());
        } else if (event.isEventType("CurrentProfileChanged")) {
            this.connection.listener.onProfileChanged(event.getProfileName());
        } else if (event.isEventType("CurrentProfileChanging")) {
        } else {
            if (event.isEventType("CurrentSceneCollectionChanged")) {
                // Switching scene collection re-runs initialization, which reloads scenes, sources
                // and related state.
                this.connection.initialize();
            } else if (event.isEventType("SceneNameChanged")) {
                this.connection.listener.onSceneNameChanged(event.getEventString("oldSceneName"), event.getEventString("sceneName"));
            } else if (event.isEventType("CurrentProgramSceneChanged")) {
                this.connection.listener.onProgramSceneChanged(event.getSceneName());
            } else if (event.isEventType("SceneItemEnableStateChanged")) {
                String sceneName = event.getEventString("sceneName");
                // The scene item id and its new enabled flag come from the event payload and go to
                // the same listener method as visibility replies.
                int eventInt = event.getEventInt("sceneItemId");
                boolean state = event.getEventBoolean("sceneItemEnabled");
                this.connection.listener.onSourceEnabled(sceneName, eventInt, state);
            } else if (event.isEventType("SourceFilterEnableStateChanged")) {
                String sourceName = event.getEventString("sourceName");
                String filterName = event.getEventString("filterName");
                boolean active = event.getEventBoolean("filterEnabled");
                this.connection.listener.onFilterChanged(sourceName, filterName, active);
            } else {
                if (event.isEventType("RecordStateChanged")) {
                    // The output state strings map to listener state names. STARTED also starts
                    // the record timer and STOPPED stops it. Unknown states change nothing.
                    switch (event.getEventString("outputState")) {
                        case "OBS_WEBSOCKET_OUTPUT_RESUMED":
                            this.connection.listener.onRecordingStateChanged("RecordingResumed");
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_PAUSED":
                            this.connection.listener.onRecordingStateChanged("RecordingPaused");
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STARTING":
                            this.connection.listener.onRecordingStateChanged("RecordingStarting");
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STARTED":
                            this.connection.listener.onRecordingStateChanged("RecordingStarted");
                            this.connection.startRecordTimer();
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STOPPING":
                            this.connection.listener.onRecordingStateChanged("RecordingStopping");
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STOPPED":
                            this.connection.listener.onRecordingStateChanged("RecordingStopped");
                            this.connection.stopRecordTimer();
                            break;
                        default:
                            break;
                    }
                } else if (event.isEventType("StreamStateChanged")) {
                    // Same mapping for streaming, with its own timer. There are no paused or
                    // resumed states here.
                    switch (event.getEventString("outputState")) {
                        case "OBS_WEBSOCKET_OUTPUT_STARTING":
                            this.connection.listener.onStreamStateChanged("StreamStarting");
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STARTED":
                            this.connection.listener.onStreamStateChanged("StreamStarted");
                            this.connection.startStreamTimer();
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STOPPING":
                            this.connection.listener.onStreamStateChanged("StreamStopping");
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STOPPED":
                            this.connection.listener.onStreamStateChanged("StreamStopped");
                            this.connection.stopStreamTimer();
                            break;
                        default:
                            break;
                    }
                } else if (event.isEventType("VirtualcamStateChanged")) {
                    // The virtual camera reports only started and stopped. The starting and
                    // stopping states are ignored.
                    switch (event.getEventString("outputState")) {
                        case "OBS_WEBSOCKET_OUTPUT_STARTED":
                            this.connection.listener.onVirtualCamChanged(true);
                            break;
                        case "OBS_WEBSOCKET_OUTPUT_STOPPED":
                            this.connection.listener.onVirtualCamChanged(false);
                            break;
                        default:
                            break;
                    }
                } else if (event.isEventType("InputMuteStateChanged")) {
                    this.connection.listener.onSourceMuted(event.getEventString("inputName"), event.getEventBoolean("inputMuted"));
                } else if (event.isEventType("InputVolumeChanged")) {
                    this.connection.listener.onVolumeChanged(event.getEventString("inputName"), event.getEventDouble("inputVolumeDb"));
                } else if (event.isEventType("StudioModeStateChanged")) {
                    this.connection.listener.onStudioModeChanged(event.getEventBoolean("studioModeEnabled"));
                } else if (event.isEventType("CurrentPreviewSceneChanged")) {
                    this.connection.listener.onPreviewSceneChanged(event.getEventString("sceneName"));
                } else if (event.isEventType("CurrentSceneTransitionChanged")) {
                    this.connection.listener.onTransitionChanged(event.getEventString("transitionName"));
                } else if (event.isEventType("MediaInputPlaybackStarted")) {
                } else {
                    if (event.isEventType("MediaInputPlaybackEnded")) {
                    } else if (event.isEventType("MediaInputActionTriggered")) {
                    } else {
                        // Replay-buffer states map to "Replay…" names. This path starts no timer.
                        if (event.isEventType("ReplayBufferStateChanged")) {
                            switch (event.getEventString("outputState")) {
                                case "OBS_WEBSOCKET_OUTPUT_STARTING":
                                    this.connection.listener.onReplayBufferStateChanged("ReplayStarting");
                                    break;
                                case "OBS_WEBSOCKET_OUTPUT_STARTED":
                                    this.connection.listener.onReplayBufferStateChanged("ReplayStarted");
                                    break;
                                case "OBS_WEBSOCKET_OUTPUT_STOPPING":
                                    this.connection.listener.onReplayBufferStateChanged("ReplayStopping");
                                    break;
                                case "OBS_WEBSOCKET_OUTPUT_STOPPED":
                                    this.connection.listener.onReplayBufferStateChanged("ReplayStopped");
                                    break;
                                default:
                                    break;
                            }
                        } else if (event.isEventType("ReplayBufferSaved")) {
                        } else {
                            // An event with an empty type name is ignored rather than logged as
                            // unhandled.
                            if (event.isEventType("")) {
                            } else if (event.isEventType("SceneTransitionStarted")) {
                            } else {
                                if (event.isEventType("SceneTransitionEnded")) {
                                } else if (event.isEventType("SceneTransitionVideoEnded")) {
                                } else if (event.isEventType("SourceFilterCreated")) {
                                    this.connection.listener.onFilterCreated(event.getEventString("sourceName"), event.getEventString("filterName"));
                                } else if (event.isEventType("SourceFilterRemoved")) {
                                    this.connection.listener.onFilterRemoved(event.getEventString("sourceName"), event.getEventString("filterName"));
                                } else if (event.isEventType("SourceFilterNameChanged")) {
                                    this.connection.listener.onFilterRenamed(event.getEventString("sourceName"), event.getEventString("oldFilterName"), event.getEventString("filterName"));
                                } else if (event.isEventType("InputRemoved")) {
                                    this.connection.listener.onInputRemoved(event.getEventString("inputName"));
                                } else if (event.isEventType("InputCreated")) {
                                    String inputName = event.getEventString("inputName");
                                    String inputKind = event.getEventString("inputKind");
                                    String unversionedInputKind = event.getEventString("unversionedInputKind");
                                    // A new InputSource is built from the event's name, kind and
                                    // unversioned kind and handed to the listener.
                                    this.connection.listener.onInputCreated(new InputSource(inputName, inputKind, unversionedInputKind));
                                } else if (event.isEventType("InputNameChanged")) {
                                    this.connection.listener.onInputRenamed(event.getEventString("oldInputName"), event.getEventString("inputName"));
                                } else if (event.isEventType("SceneItemCreated")) {
                                    // Scene items are identified by scene name and numeric id. The
                                    // creation event also carries the item's index and source
                                    // name.
                                    this.connection.listener.onSceneItemCreated(event.getEventString("sceneName"), event.getEventInt("sceneItemId"), event.getEventInt("sceneItemIndex"), event.getEventString("sourceName"));
                                } else if (event.isEventType("SceneItemRemoved")) {
                                    this.connection.listener.onSceneItemRemoved(event.getEventString("sceneName"), event.getEventString("sourceName"), event.getEventInt("sceneItemId"));
                                } else if (event.isEventType("SceneCreated")) {
                                    this.connection.listener.onSceneCreated(event.getEventString("sceneName"));
                                } else if (event.isEventType("SceneRemoved")) {
                                    this.connection.listener.onSceneRemoved(event.getEventString("sceneName"));
                                } else if (event.isEventType("ExitStarted")) {
                                    // When OBS begins to exit, initialization is marked over
                                    // before the listener is told the connection is closing.
                                    this.connection.initializing.set(false);
                                    this.connection.listener.onClose();
                                } else {
                                    // Any event type not matched above is logged with its full
                                    // content.
                                    Logger.getInstance().logError("OBS", "Unhandled event: " + event.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
