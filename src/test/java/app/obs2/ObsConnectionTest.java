package app.obs2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.notification.NotificationManager;
import app.core.utilities.Pref;
import app.obs.action.ObsReplayBufferAction;
import app.obs.action.ObsSetSceneAction;
import app.obs.action.ObsTransitionDurationAction;
import app.obs.actions.ObsBatchRequest;
import app.obs.events.ObsAuthFailedEvent;
import app.obs.events.ObsAuthSuccessEvent;
import app.util.EventBusHolder;
import app.util.StateManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.google.common.eventbus.Subscribe;

import javafx.application.Platform;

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

    @BeforeAll
    static void startStandInObs() throws Exception {
        System.setProperty("java.util.prefs.userRoot", dataDir.resolve("prefs").toString());
        AppPaths.dataFolder = dataDir.toString();
        try {
            Platform.startup(() -> { }); // value placeholders use the app's image cache
        } catch (IllegalStateException alreadyStarted) {
        }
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

    private static void runFlow(Action2... actions) {
        new ActionFlowRunner(new ArrayList<>(List.of(actions)), "test", null, false, "test", new StringMap(), null, "test").run();
    }
}
