package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.actions2.LegacySocketThread;
import app.core.messages.GracefulExitEvent;
import app.core.messages.RestoreFailedEvent;
import app.core.messages.RestoreStageEvent;

import com.google.common.eventbus.Subscribe;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A second start of the application hands over to the copy that already runs: the running copy
 * (its legacy socket handler) shows its window again and answers, and the second copy learns it
 * may exit.
 */
class RestoreRunningInstanceTest {

    @TempDir
    static Path dataDir;

    private final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onExit(GracefulExitEvent e) { events.add("exit"); }

    @Subscribe
    public void onFailed(RestoreFailedEvent e) { events.add("failed"); }

    @Subscribe
    public void onShow(RestoreStageEvent e) { events.add("show"); }

    @BeforeAll
    static void setUp() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void secondStartRestoresTheRunningCopy() throws Exception {
        try (ServerSocket running = new ServerSocket(0, 50, InetAddress.getByName(NetworkInfo.getInstance().getAddress()))) {
            Settings.getInstance().saveInt("connectionPort", running.getLocalPort());
            Thread server = new Thread(() -> {
                try {
                    new LegacySocketThread(running.accept()).run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            server.start();
            EventBusHolder.getBus().register(this);

            ThreadUtils.restoreRunningInstance();
            server.join(5000);

            assertTrue(events.contains("show"), events.toString());
            assertTrue(events.contains("exit"), events.toString());
            assertEquals(-1, events.indexOf("failed"));
        } finally {
            EventBusHolder.getBus().unregister(this);
        }
    }
}
