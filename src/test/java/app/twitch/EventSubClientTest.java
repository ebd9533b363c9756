package app.twitch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.core.config.Config;
import app.core.state.AppStates;
import app.core.state.StateSystem;
import app.twitch.event.TwitchRaidEvent;
import app.twitch.event2.RaidEvent;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.WebSocketContainer;

import org.junit.jupiter.api.Test;

/**
 * A Twitch EventSub notification, as the websocket delivers it to the client's onMessage, sets the
 * raid states and posts the raid event that the raid trigger fires on for the chosen direction; a
 * PubSub connection that cannot be made is reported to its caller and leaves no timer running.
 */
class EventSubClientTest {

    /**
     * Test-only websocket container (found by javax.websocket's ServiceLoader ahead of Tyrus): while
     * active it accepts the client's connect without any network; otherwise Tyrus is used.
     */
    public static class OfflineContainers extends ContainerProvider {
        static volatile boolean active;
        /** While set, a connect fails with it, as one with no network does. */
        static volatile Exception failure;

        @Override
        protected WebSocketContainer getContainer() {
            return active ? (WebSocketContainer) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { WebSocketContainer.class }, (proxy, method, args) -> {
                        if (failure != null && method.getName().equals("connectToServer")) {
                            throw failure;
                        }
                        return null;
                    }) : null;
        }
    }

    static class Posted {
        final ArrayList<Config> events = new ArrayList<>();
        @Subscribe public void on(Config event) { events.add(event); }
    }

    @Test
    void incomingRaidNotificationSetsStatesAndFiresTheIncomingRaidTrigger() throws Exception {
        OfflineContainers.active = true;
        EventSubClient client = new EventSubClient();
        Posted posted = new Posted();
        EventBusHolder.getBus().register(posted);
        try {
            client.onMessage("{\"metadata\":{\"message_id\":\"befa7b53-d79d-478f-86b9-120f112b044e\",\"message_type\":\"notification\","
                    + "\"message_timestamp\":\"2023-07-19T10:11:12.123Z\",\"subscription_type\":\"channel.raid\",\"subscription_version\":\"1\"},"
                    + "\"payload\":{\"subscription\":{\"id\":\"f1c2a387-161a-49f9-a165-0f21d7a4e1c4\",\"status\":\"enabled\",\"type\":\"channel.raid\","
                    + "\"version\":\"1\",\"cost\":0,\"condition\":{\"to_broadcaster_user_id\":\"" + TwitchApi.getBroadcasterId() + "\"},"
                    + "\"transport\":{\"method\":\"websocket\",\"session_id\":\"AQoQexAWVYKSTIu4ec_2VAxyuhAB\"},\"created_at\":\"2023-07-19T10:11:00.000Z\"},"
                    + "\"event\":{\"from_broadcaster_user_id\":\"1234\",\"from_broadcaster_user_login\":\"cool_user\",\"from_broadcaster_user_name\":\"Cool_User\","
                    + "\"to_broadcaster_user_id\":\"" + TwitchApi.getBroadcasterId() + "\",\"to_broadcaster_user_login\":\"me\",\"to_broadcaster_user_name\":\"Me\","
                    + "\"viewers\":9001}}}");
        } finally {
            EventBusHolder.getBus().unregister(posted);
        }

        assertEquals("Cool_User", StateSystem.getInstance().getState(AppStates.raidName.id).getValue());
        assertEquals("9001", StateSystem.getInstance().getState(AppStates.raidAmount.id).getValue());
        Config raid = posted.events.stream().filter(e -> e instanceof RaidEvent).findFirst().orElseThrow();
        assertEquals("9001", raid.getInfo().get(ObservableStates.RaidViewers.key));

        TwitchRaidEvent whenRaided = new TwitchRaidEvent();
        whenRaided.loadJson("{\"kO\":0}");
        TwitchRaidEvent whenRaiding = new TwitchRaidEvent();
        whenRaiding.loadJson("{\"kO\":1}");
        assertEquals(1, whenRaided.runAction(raid, null, -1, -1, raid.getInfo(), null));
        assertEquals(2, whenRaiding.runAction(raid, null, -1, -1, raid.getInfo(), null));
    }

    static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    void pubSubThatCannotConnectIsReportedAndLeavesNoTimerRunning() throws Exception {
        Class.forName(TwitchPubSub.class.getName());
        OfflineContainers.active = true;
        long before = timerThreads();
        try {
            for (Exception failure : new Exception[] {new IOException("Network is unreachable"), new DeploymentException("Connection failed.")}) {
                OfflineContainers.failure = failure;
                assertThrows(DeploymentException.class, () -> new TwitchPubSub("test"));
            }
        } finally {
            OfflineContainers.failure = null;
        }
        for (int i = 0; i < 50 && timerThreads() > before; i++) {
            Thread.sleep(100);
        }
        assertEquals(before, timerThreads());
    }
}
