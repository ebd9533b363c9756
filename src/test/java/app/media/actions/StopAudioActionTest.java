package app.media.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.model2.StopAudioEvent;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Stop all audio, run as a button press runs it: the players listening on the bus are told.
 */
class StopAudioActionTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    public static class Listener {
        final AtomicInteger stops = new AtomicInteger();

        @Subscribe
        public void onStop(StopAudioEvent event) {
            stops.incrementAndGet();
        }
    }

    @Test
    void stopAllAudioReachesTheBus() {
        Listener listener = new Listener();
        EventBusHolder.getBus().register(listener);
        try {
            new ActionFlowRunner(new ArrayList<Action2>(List.of(new StopAudioAction())), "test", null, false, "test", new StringMap(), null, "test").run();
        } finally {
            EventBusHolder.getBus().unregister(listener);
        }

        assertEquals(1, listener.stops.get());
    }
}
