package app.media.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.core.model4.StringMap;
import app.model2.NamedIndex;
import app.model2.StopAudioEvent;
import app.util.EventBusHolder;

import com.google.common.eventbus.Subscribe;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Play audio and stop all audio, run as a button press runs them: the player listening on the bus
 * is told.
 */
class AudioActionsTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    public static class Listener {
        final AtomicInteger stops = new AtomicInteger();
        NamedIndex played;

        @Subscribe
        public void onPlay(NamedIndex event) {
            played = event;
        }

        @Subscribe
        public void onStop(StopAudioEvent event) {
            stops.incrementAndGet();
        }
    }

    @Test
    void playAudioSendsTheResolvedFileAndVolume() {
        PlayAudioAction play = new PlayAudioAction();
        play.loadJson(new JSONObject().put("KEY_TYPE", "PLAY_AUDIO_ACTION").put("KEY_PATH_AUDIO", "/sounds/$local{name}.wav")
                .put("KEY_VOLUME_PERCENTAGE", "75.9").toString());
        StringMap variables = new StringMap();
        variables.put("$local{name}", "bell");
        Listener listener = new Listener();
        EventBusHolder.getBus().register(listener);
        try {
            ButtonPress.run(variables, play);
        } finally {
            EventBusHolder.getBus().unregister(listener);
        }

        assertEquals("/sounds/bell.wav", listener.played.getName());
        assertEquals(75, listener.played.getIndex());
    }

    @Test
    void stopAllAudioReachesTheBus() {
        Listener listener = new Listener();
        EventBusHolder.getBus().register(listener);
        try {
            ButtonPress.run(new StringMap(), new StopAudioAction());
        } finally {
            EventBusHolder.getBus().unregister(listener);
        }

        assertEquals(1, listener.stops.get());
    }
}
