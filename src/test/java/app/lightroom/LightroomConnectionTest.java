package app.lightroom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.controls.AppPaths;
import app.core.state.StateHolder;
import app.core.state.StateSystem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Lightroom link against a stand-in for the Lightroom plug-in: the app writes on port 14157
 * and reads on port 14158.
 */
class LightroomConnectionTest {

    @TempDir
    Path dataDir;

    @Test
    void pingsLightroomAndTakesTheModuleItReports() throws Exception {
        AppPaths.dataFolder = dataDir.toString();
        // the values registry loads images, which needs the JavaFX toolkit the app always runs
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
        try (ServerSocket writes = new ServerSocket(14157, 1, InetAddress.getLoopbackAddress());
             ServerSocket reads = new ServerSocket(14158, 1, InetAddress.getLoopbackAddress())) {
            LightroomConnection connection = new LightroomConnection();
            connection.start();
            try (Socket fromApp = writes.accept(); Socket toApp = reads.accept()) {
                fromApp.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(fromApp.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("TPPING", in.readLine());

                OutputStream out = toApp.getOutputStream();
                out.write("MOD|develop\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                long until = System.currentTimeMillis() + 5000;
                while (!"develop".equals(currentModule()) && System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                }
                assertEquals("develop", currentModule());
            } finally {
                connection.shutdown();
            }
        }
    }

    private static Object currentModule() {
        StateHolder<?> state = StateSystem.getInstance().getState(LightroomState.currentModule.id);
        return state == null ? null : state.getValue();
    }
}
