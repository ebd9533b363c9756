package app.obs2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.model4.StringMap;
import app.core.notification.NotificationManager;
import app.core.utilities.Pref;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.obs.ObsLocalStates;
import app.obs.action.ObsCustomRequestAction;
import app.obs.action.ObsIncreaseVolumeAction;
import app.obs.action.ObsPressKeyComboAction;
import app.obs.action.ObsPreviewSceneAction;
import app.obs.action.ObsRecordingStateAction;
import app.obs.action.ObsReplayBufferAction;
import app.obs.action.ObsSetProfileAction;
import app.obs.action.ObsSetSceneAction;
import app.obs.action.ObsSetSceneCollectionAction;
import app.obs.action.ObsSetSourceTextAction;
import app.obs.action.ObsSetVolumeSourceAction;
import app.obs.action.ObsSourceFilterAction;
import app.obs.action.ObsSourceVisibilityAction;
import app.obs.action.ObsStartStreamingAction;
import app.obs.action.ObsStudioModeAction;
import app.obs.action.ObsTakeSourceScreenshotToFileAction;
import app.obs.action.ObsToggleSourceMuteAction;
import app.obs.action.ObsToggleVirtualCamAction;
import app.obs.action.ObsTransitionDurationAction;
import app.obs.actions.ObsBatchRequest;
import app.obs.events.ObsAuthFailedEvent;
import app.obs.conditions.ObsCustomRequestEvent;
import app.obs.events.ObsAuthSuccessEvent;
import app.obs.events.PageChangedEvent;
import app.util.EventBusHolder;
import app.util.StateManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.google.common.eventbus.Subscribe;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OBS connection as the app runs it (ObsManager, its worker and the v5 client), against a
 * local stand-in OBS: password challenge, setup, then a scene switch from a button's action.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObsConnectionTest {

    @TempDir
    static Path dataDir;

    static MiniObsPeer obs;

    /** What the onboarding wizard hears of the password check. */
    static final List<Object> authEvents = new CopyOnWriteArrayList<>();

    /** Results of custom requests as the OBS events hear them. */
    static final List<PageChangedEvent> customResults = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startStandInObs() throws Exception {
        System.setProperty("java.util.prefs.userRoot", dataDir.resolve("prefs").toString());
        ButtonPress.startApp(dataDir);
        NotificationManager.getInstance(); // loaded once here: the first call loads without a lock
        obs = new MiniObsPeer("secret");
        Pref.getInstance().setObsWebsocketIp("localhost");
        Pref.getInstance().setObsWebsocketPort(obs.port());
        Pref.getInstance().setObsWebsocketPassword("wrong");
        EventBusHolder.getBus().register(new Object() {
            @Subscribe
            public void onFailed(ObsAuthFailedEvent event) {
                authEvents.add(event);
            }

            @Subscribe
            public void onSuccess(ObsAuthSuccessEvent event) {
                authEvents.add(event);
            }

            @Subscribe
            public void onCustomResult(PageChangedEvent event) {
                customResults.add(event);
            }
        });
    }

    @AfterAll
    static void stop() throws Exception {
        obs.close();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(50);
        }
    }

    @Test
    @Order(1)
    void aWrongPasswordIsRefusedAndReported() throws Exception {
        ObsManager.getInstance();

        await(() -> !obs.authAnswers.isEmpty());
        assertFalse(obs.identified);
        await(() -> NotificationManager.getInstance().listByRead(false).stream()
                .anyMatch(n -> n.getId().startsWith("OBS_AUTH_FAILED_")));
        assertTrue(authEvents.stream().anyMatch(e -> e instanceof ObsAuthFailedEvent));
    }

    @Test
    @Order(2)
    void connectsWithThePasswordAndSwitchesTheScene() throws Exception {
        Pref.getInstance().setObsWebsocketPassword("secret");

        await(() -> obs.identified);
        assertTrue(obs.authAnswers.contains(MiniObsPeer.expectedAuth("secret")));
        await(() -> authEvents.stream().anyMatch(e -> e instanceof ObsAuthSuccessEvent));
        await(() -> obs.received("GetStudioModeEnabled", null, null));
        await(() -> ObsManager.getInstance().getSceneNames().contains("Live"));
        assertEquals("Intro", StateManager.getInstance().getState("STATE_ID_ON_OBS_SCENE_CHANGED"));
        Thread.sleep(500); // the answer to GetStudioModeEnabled ends the setup

        ObsSetSceneAction action = new ObsSetSceneAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", "OBS_SCENE_SELECTION_ACTION").put("KEY_SCENE", "Live").toString());
        runFlow(action);

        await(() -> obs.received("SetCurrentProgramScene", "sceneName", "Live"));
    }

    @Test
    @Order(3)
    void aSceneChangeInObsUpdatesCurrentAndPreviousScene() throws Exception {
        obs.pushEvent("CurrentProgramSceneChanged", new JSONObject().put("sceneName", "Live"));

        await(() -> "Live".equals(StateManager.getInstance().getState("STATE_ID_ON_OBS_SCENE_CHANGED")));
        assertEquals("Intro", StateManager.getInstance().getState("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"));
    }

    @Test
    @Order(4)
    void replayBufferAndTransitionDurationActionsSendTheirRequests() throws Exception {
        ObsReplayBufferAction save = new ObsReplayBufferAction();
        save.loadJson(new JSONObject().put("KEY_TYPE", "OBS_START_REPLAY_BUFFER_ACTION").put("kV", 4).toString());
        ObsTransitionDurationAction notANumber = new ObsTransitionDurationAction();
        notANumber.putValue("kD", "soon");
        ObsTransitionDurationAction duration = new ObsTransitionDurationAction();
        duration.putValue("kD", "250");

        runFlow(save, notANumber, duration);

        await(() -> obs.received("SaveReplayBuffer", null, null));
        await(() -> obs.received("SetCurrentSceneTransitionDuration", null, null));
        long durationRequests = obs.requests.stream().filter(r -> r.optString("requestType").equals("SetCurrentSceneTransitionDuration")).count();
        assertEquals(1, durationRequests);
        assertTrue(obs.requests.stream().anyMatch(r -> r.optString("requestType").equals("SetCurrentSceneTransitionDuration")
                && r.getJSONObject("requestData").getInt("transitionDuration") == 250));
    }

    @Test
    @Order(5)
    void aLegacyBatchReplyIsMatchedToItsRequestByMessageId() {
        ObsBatchRequest batch = new ObsBatchRequest();
        ObsRequest first = new ObsRequest("GetSourceSettings");
        ObsRequest second = new ObsRequest("GetSourceSettings");
        batch.addRequest(first);
        batch.addRequest(second);

        assertSame(second, batch.findRequest(second.getMessageId()));
    }

    @Test
    @Order(6)
    void recordingStreamingStudioModeAndVirtualCamActionsSendTheirRequests() throws Exception {
        ObsRecordingStateAction toggleRecord = new ObsRecordingStateAction();
        toggleRecord.loadJson(new JSONObject().put("kV", 3).toString());
        ObsStartStreamingAction startStream = new ObsStartStreamingAction();
        startStream.loadJson(new JSONObject().put("kV", 1).toString());
        ObsStudioModeAction toggleStudio = new ObsStudioModeAction();
        toggleStudio.loadJson(new JSONObject().put("kV", 3).toString());
        ObsToggleVirtualCamAction toggleCam = new ObsToggleVirtualCamAction();
        toggleCam.putValue("kA", 2);

        runFlow(toggleRecord, startStream, toggleStudio, toggleCam);

        await(() -> obs.received("ToggleRecord", null, null));
        await(() -> obs.received("StartStream", null, null));
        await(() -> obs.received("ToggleVirtualCam", null, null));
        // OBS reported studio mode off, so the toggle asks to turn it on
        await(() -> sent("SetStudioModeEnabled", d -> d.optBoolean("studioModeEnabled")));
    }

    @Test
    @Order(7)
    void outputStateEventsSetRecordingStreamingStudioAndVirtualCamStates() throws Exception {
        obs.pushEvent("RecordStateChanged", new JSONObject().put("outputActive", true).put("outputState", "OBS_WEBSOCKET_OUTPUT_STARTED"));
        obs.pushEvent("StreamStateChanged", new JSONObject().put("outputActive", true).put("outputState", "OBS_WEBSOCKET_OUTPUT_STARTED"));
        obs.pushEvent("StudioModeStateChanged", new JSONObject().put("studioModeEnabled", true));
        obs.pushEvent("VirtualcamStateChanged", new JSONObject().put("outputActive", true).put("outputState", "OBS_WEBSOCKET_OUTPUT_STARTED"));

        await(() -> "started".equals(StateManager.getInstance().getState("STATE_ID_ON_OBS_RECORDING_STATE")));
        await(() -> "started".equals(StateManager.getInstance().getState("STATE_ID_ON_OBS_STREAMING_STATE")));
        await(() -> "On".equals(StateSystem.getInstance().getState(AppStates.obsStudioMode.id).getValue()));
        await(() -> "On".equals(StateSystem.getInstance().getState(AppStates.obsVirtualCamState.id).getValue()));

        obs.pushEvent("RecordStateChanged", new JSONObject().put("outputActive", false).put("outputState", "OBS_WEBSOCKET_OUTPUT_STOPPED"));
        obs.pushEvent("StreamStateChanged", new JSONObject().put("outputActive", false).put("outputState", "OBS_WEBSOCKET_OUTPUT_STOPPED"));
        await(() -> "stopped".equals(StateManager.getInstance().getState("STATE_ID_ON_OBS_RECORDING_STATE")));
        await(() -> "stopped".equals(StateManager.getInstance().getState("STATE_ID_ON_OBS_STREAMING_STATE")));
    }

    @Test
    @Order(8)
    void togglingASourceReadsItsVisibilityAndSendsTheInverseForItsSceneItem() throws Exception {
        await(() -> ObsManager.getInstance().findSceneItem("Cam") != null);
        ObsSourceVisibilityAction toggle = new ObsSourceVisibilityAction();
        toggle.loadJson(new JSONObject().put("KEY_SCENE_VALUE", "Live").put("KEY_SOURCE_VALUE", "Cam").put("kV", 3).toString());

        runFlow(toggle);

        await(() -> sent("SetSceneItemEnabled", d -> d.optString("sceneName").equals("Live")
                && d.optInt("sceneItemId") == 7 && d.has("sceneItemEnabled") && !d.getBoolean("sceneItemEnabled")));

        obs.pushEvent("SceneItemEnableStateChanged", new JSONObject().put("sceneName", "Live").put("sceneItemId", 7).put("sceneItemEnabled", false));
        await(() -> "invisible".equals(StateManager.getInstance().getState("STATE_ID_OBS_PREFIXCam")));
    }

    @Test
    @Order(9)
    void muteToggleAndMuteEventUseTheInputName() throws Exception {
        await(() -> ObsManager.getInstance().getSourceNames().contains("Mic"));
        ObsToggleSourceMuteAction toggle = new ObsToggleSourceMuteAction();
        toggle.loadJson(new JSONObject().put("KEY_SOURCE", "Mic").put("KEY_STATE", 0).toString());

        runFlow(toggle);

        await(() -> obs.received("ToggleInputMute", "inputName", "Mic"));

        obs.pushEvent("InputMuteStateChanged", new JSONObject().put("inputName", "Mic").put("inputMuted", true));
        await(() -> StateSystem.getInstance().getState(AppStates.obsSourceMuted.id + "Mic") != null
                && AppStates.mutedLabel.equals(StateSystem.getInstance().getState(AppStates.obsSourceMuted.id + "Mic").getValue()));
    }

    @Test
    @Order(10)
    void sourceFilterActionAndFilterEventUseTheSceneItemsFilter() throws Exception {
        await(() -> ObsManager.getInstance().findSceneItem("Cam") != null && ObsManager.getInstance().findSceneItem("Cam").getFilter("Blur").hasName());
        ObsSourceFilterAction hide = new ObsSourceFilterAction();
        hide.loadJson(new JSONObject().put("KEY_SOURCE_VALUE", "Cam").put("KEY_FILTER", "Blur").put("KEY_VISIBILITY", false).toString());

        runFlow(hide);

        await(() -> sent("SetSourceFilterEnabled", d -> d.optString("sourceName").equals("Cam") && d.optString("filterName").equals("Blur")
                && d.has("filterEnabled") && !d.getBoolean("filterEnabled")));

        obs.pushEvent("SourceFilterEnableStateChanged", new JSONObject().put("sourceName", "Cam").put("filterName", "Blur").put("filterEnabled", false));
        await(() -> StateSystem.getInstance().getState(AppStates.obsFilterSourceVisibility.id + "CamBlur") != null
                && "Hidden".equals(StateSystem.getInstance().getState(AppStates.obsFilterSourceVisibility.id + "CamBlur").getValue()));
    }

    @Test
    @Order(11)
    void hotkeyTextScreenshotAndVolumeActionsSendTheirRequests() throws Exception {
        ObsPressKeyComboAction hotkey = new ObsPressKeyComboAction();
        hotkey.putValue("kSK", "OBS_KEY_F1");
        hotkey.putValue("kiS", 1);
        ObsSetSourceTextAction text = new ObsSetSourceTextAction();
        text.putValue("kS", "Mic");
        text.putValue("kT", "Hello");
        ObsTakeSourceScreenshotToFileAction shot = new ObsTakeSourceScreenshotToFileAction();
        shot.putValue("kS", "Live");
        shot.putValue("kF", "/tmp/shot.png");
        ObsSetVolumeSourceAction volume = new ObsSetVolumeSourceAction();
        volume.loadJson(new JSONObject().put("KEY_SOURCE", "Mic").put("KEY_SCENE", "Live").put("KEY_VOLUME_PERCENTAGE", 1.0).toString());
        // a raise at full volume: the target lies above 100 % and is sent as full volume
        ObsIncreaseVolumeAction louder = new ObsIncreaseVolumeAction();
        louder.loadJson(new JSONObject().put("KEY_SOURCE", "Mic").put("KEY_VOLUME_INCREASE", 0.2).toString());

        runFlow(hotkey, text, shot, volume, louder);

        await(() -> sent("TriggerHotkeyByKeySequence", d -> d.optString("keyId").equals("OBS_KEY_F1")
                && d.optJSONObject("keyModifiers") != null && d.getJSONObject("keyModifiers").optBoolean("shift")));
        await(() -> sent("SetInputSettings", d -> d.optString("inputName").equals("Mic")
                && d.optJSONObject("inputSettings") != null && d.getJSONObject("inputSettings").optString("text").equals("Hello")));
        await(() -> sent("SaveSourceScreenshot", d -> d.optString("sourceName").equals("Live")
                && d.optString("imageFilePath").equals("/tmp/shot.png") && d.optString("imageFormat").equals("png")));
        await(() -> count("SetInputVolume", d -> d.optString("inputName").equals("Mic") && d.optDouble("inputVolumeDb", -1) == 0.0) == 2);
    }

    @Test
    @Order(12)
    void aCustomRequestsResultReachesTheEventsWaitingForItsIdOrForAll() throws Exception {
        ObsCustomRequestAction request = new ObsCustomRequestAction();
        request.putValue("kOR", "GetInputSettings");
        request.putValue("kOI", "abc");
        request.putValue("kOD", "{\"inputName\":\"Mic\"}");

        runFlow(request);

        await(() -> obs.received("GetInputSettings", "inputName", "Mic"));
        await(() -> !customResults.isEmpty());
        PageChangedEvent result = customResults.get(0);
        assertEquals("tpc_abc", result.getPageName());
        assertEquals("1", result.getInfo().get(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_STATE.code));
        ObsCustomRequestEvent forAbc = new ObsCustomRequestEvent();
        forAbc.putValue("kOI", "abc");
        ObsCustomRequestEvent forAll = new ObsCustomRequestEvent();
        forAll.putValue("kOI", "*");
        ObsCustomRequestEvent forOther = new ObsCustomRequestEvent();
        forOther.putValue("kOI", "xyz");
        assertEquals(1, forAbc.runAction(result, null, -1, -1, result.getInfo(), null));
        assertEquals(1, forAll.runAction(result, null, -1, -1, result.getInfo(), null));
        assertEquals(2, forOther.runAction(result, null, -1, -1, result.getInfo(), null));
    }

    @Test
    @Order(13)
    void profileSceneCollectionAndPreviewActionsUseTheListsOBSSent() throws Exception {
        ObsSetProfileAction profile = new ObsSetProfileAction();
        profile.loadJson(new JSONObject().put("KEY_PROFILE", "Default").toString());
        ObsSetSceneCollectionAction collection = new ObsSetSceneCollectionAction();
        collection.loadJson(new JSONObject().put("KEY_SCENE_COL", "Main").toString());
        ObsPreviewSceneAction preview = new ObsPreviewSceneAction();
        preview.loadJson(new JSONObject().put("KEY_SCENE", "Live").toString());

        runFlow(profile, collection, preview);

        await(() -> obs.received("SetCurrentProfile", "profileName", "Default"));
        await(() -> obs.received("SetCurrentSceneCollection", "sceneCollectionName", "Main"));
        await(() -> obs.received("SetCurrentPreviewScene", "sceneName", "Live"));

        obs.pushEvent("CurrentProfileChanged", new JSONObject().put("profileName", "Default"));
        await(() -> "Default".equals(StateManager.getInstance().getState("STATE_ID_ON_OBS_PROFILE_CHANGED")));
    }

    @Test
    @Order(14)
    void aFailedCustomRequestReachesTheEventsWithItsFailureCode() throws Exception {
        ObsCustomRequestAction request = new ObsCustomRequestAction();
        request.putValue("kOR", "GetInputSettings");
        request.putValue("kOI", "ghost");
        request.putValue("kOD", "{\"inputName\":\"Ghost\"}");

        runFlow(request);

        await(() -> obs.received("GetInputSettings", "inputName", "Ghost"));
        await(() -> customResults.stream().anyMatch(r -> r.getPageName().equals("tpc_ghost")));
        PageChangedEvent result = customResults.stream().filter(r -> r.getPageName().equals("tpc_ghost")).findFirst().get();
        assertEquals("0", result.getInfo().get(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_STATE.code));
        assertEquals("600", result.getInfo().get(ObsLocalStates.LOCAL_OBS_CUSTOM_REQ_FAILURE_CODE.code));
    }

    /** Whether the stand-in OBS received a request of this type whose data passes the check. */
    private static boolean sent(String requestType, Predicate<JSONObject> data) {
        return count(requestType, data) > 0;
    }

    /** How many requests of this type whose data passes the check the stand-in OBS received. */
    private static long count(String requestType, Predicate<JSONObject> data) {
        return obs.requests.stream().filter(r -> r.optString("requestType").equals(requestType)
                && data.test(r.optJSONObject("requestData") == null ? new JSONObject() : r.getJSONObject("requestData"))).count();
    }

    private static void runFlow(Action2... actions) {
        new ActionFlowRunner(new ArrayList<>(List.of(actions)), "test", null, false, "test", new StringMap(), null, "test").run();
    }
}
