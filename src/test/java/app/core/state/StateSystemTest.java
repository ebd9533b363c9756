package app.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.model4.StringMap;
import app.core.variables.StateRegistry;
import app.util.EventBusHolder;
import app.util.StateManager;

import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * States: a changed global state tells the bus (which runs button and global events), an unchanged
 * one does not; local states put by the device connection resolve in a flow's text.
 */
class StateSystemTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    static class Awareness {
        final ArrayList<String> seen = new ArrayList<>();
        @Subscribe public void changed(StateAwarenessEvent e) { seen.add(e.getStateKey() + "=" + e.getStateValue()); }
    }

    @Test
    void onlyRealChangesAreAnnouncedAndCountsStaySilent() {
        StateSystem states = StateSystem.getInstance();
        states.addState(new StateDefinition("test_scene", "Scene"), "Intro");
        Awareness bus = new Awareness();
        EventBusHolder.getBus().register(bus);
        try {
            assertTrue(states.setState("test_scene", "Live"));
            assertFalse(states.setState("test_scene", "Live"));
            assertFalse(states.setState(AppStates.viewerCount.id, "12"));
        } finally {
            EventBusHolder.getBus().unregister(bus);
        }
        assertEquals(java.util.List.of("test_scene=Live"), bus.seen);
        assertEquals("12", states.getState(AppStates.viewerCount.id).getValue());
    }

    @Test
    void aStateCreatedByItsOptionListCanThenBeSet() {
        StateSystem states = StateSystem.getInstance();
        states.setStateList("test_mode", new ArrayList<>(java.util.List.of("Day", "Night")));

        assertTrue(states.setState("test_mode", "Night"));
        assertEquals("Night", states.getState("test_mode").getValue());
    }

    @Test
    void localStatesPutByTheirKeyResolveInText() {
        StringMap details = new StringMap();
        details.put(LocalStates.lastPageNameSwitched.key, "Stream");

        assertEquals("Now on Stream", StateRegistry.getInstance().resolveText("Now on " + LocalStates.lastPageNameSwitched.token, details));
    }

    @Test
    void valueHoldingItsOwnPlaceholderIsPutInOnce() {
        StateSystem.getInstance().setState(AppStates.lastChannelPointsMessage.id, "try ${value:" + AppStates.lastChannelPointsMessage.id + "}");
        String text = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> StateManager.resolvePlaceholders("Redeemed: ${value:" + AppStates.lastChannelPointsMessage.id + "}", new StringMap()));
        assertEquals("Redeemed: try ${value:" + AppStates.lastChannelPointsMessage.id + "}", text);
    }
}
