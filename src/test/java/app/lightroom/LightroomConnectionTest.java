package app.lightroom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.action.ButtonPress;
import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.lightroom.actions.DeveloperAction;
import app.lightroom.actions.SwitchModuleAction;
import app.settings.pages.LightroomPage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.layout.VBox;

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
        withPlugIn((fromApp, out) -> {
            fromApp.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(fromApp.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("TPPING", in.readLine());

            assertEquals("develop", sendThenModule(out, "MOD|develop\n", "develop"));
        });
    }

    /** A develop-value line without a number is skipped; the lines after it are still served. */
    @Test
    void aDevelopValueWithoutANumberIsSkipped() throws Exception {
        withPlugIn((fromApp, out) -> {
            assertEquals("library", sendThenModule(out, "IAc|Exposure\nMOD|library\n", "library"));
            assertEquals("map", sendThenModule(out, "IAc|Exposure|abc\nMOD|map\n", "map"));
        });
    }

    private interface PlugIn {
        void talk(Socket fromApp, OutputStream toApp) throws Exception;
    }

    /** Runs a LightroomConnection against the plug-in stand-in's two sockets. */
    private void withPlugIn(PlugIn plugIn) throws Exception {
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
                plugIn.talk(fromApp, toApp.getOutputStream());
            } finally {
                connection.shutdown();
            }
        }
    }

    private static Object sendThenModule(OutputStream out, String lines, String module) throws Exception {
        out.write(lines.getBytes(StandardCharsets.UTF_8));
        out.flush();
        long until = System.currentTimeMillis() + 5000;
        while (!module.equals(currentModule()) && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        return currentModule();
    }

    private static Object currentModule() {
        StateHolder<?> state = StateSystem.getInstance().getState(LightroomState.currentModule.id);
        return state == null ? null : state.getValue();
    }

    /** Actions go out through the connector's thread: set (clamped), slider scale, module switch. */
    @Test
    void writesTheCommandsOfTheActionsAndTakesDevelopValues() throws Exception {
        ButtonPress.startApp(dataDir);
        try (ServerSocket writes = new ServerSocket(14157, 1, InetAddress.getLoopbackAddress());
             ServerSocket reads = new ServerSocket(14158, 1, InetAddress.getLoopbackAddress())) {
            LightroomConnector.getInstance().setCommunicationEnabled(true);
            try (Socket fromApp = writes.accept(); Socket toApp = reads.accept()) {
                fromApp.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(fromApp.getInputStream(), StandardCharsets.UTF_8));

                DeveloperAction exposure = new DeveloperAction();
                exposure.putValue("kT", 2);
                exposure.putValue("kV", "7");
                SwitchModuleAction module = new SwitchModuleAction();
                module.putValue("kV", 1);
                new ActionFlowRunner(new ArrayList<>(List.<Action2>of(exposure, module)), "test", null, false, "test", new StringMap(), null, "test").run();
                assertEquals("IAExposure|5.0", nextCommand(in));
                assertEquals("SM|develop", nextCommand(in));

                // a slider at 75% of -5..5
                exposure.putValue("kRangeStart", "-5");
                exposure.putValue("kRangeEnd", "5");
                exposure.onScale(75);
                assertEquals("IAExposure|2.50", nextCommand(in));

                OutputStream out = toApp.getOutputStream();
                out.write("IAc|Exposure|1.5\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                long until = System.currentTimeMillis() + 5000;
                while (StateSystem.getInstance().getNumeric(exposure.getHint()) != 1.5 && System.currentTimeMillis() < until) {
                    Thread.sleep(50);
                }
                assertEquals(1.5, StateSystem.getInstance().getNumeric(exposure.getHint()));
            } finally {
                LightroomConnector.getInstance().setCommunicationEnabled(false);
            }
        }
    }

    /** Settings → Lightroom needs no restart: its switch connects at once and disconnects again. */
    @Test
    void theSettingsSwitchConnectsAndDisconnectsAtOnce() throws Exception {
        ButtonPress.startApp(dataDir);
        try (ServerSocket writes = new ServerSocket(14157, 1, InetAddress.getLoopbackAddress());
             ServerSocket reads = new ServerSocket(14158, 1, InetAddress.getLoopbackAddress())) {
            writes.setSoTimeout(10000);
            Button knob = ButtonPress.onFx(() -> {
                VBox box = new VBox();
                new LightroomPage().populate(box);
                return (Button) box.lookup(".button");
            });
            ButtonPress.onFx(() -> { knob.fire(); return null; });
            try (Socket fromApp = writes.accept(); Socket toApp = reads.accept()) {
                fromApp.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(fromApp.getInputStream(), StandardCharsets.UTF_8));
                assertEquals("TPPING", in.readLine());

                ButtonPress.onFx(() -> { knob.fire(); return null; });
                assertNull(nextCommand(in));
            } finally {
                Pref.getInstance().setLrEnabled(false);
                LightroomConnector.getInstance().setCommunicationEnabled(false);
            }
        }
    }

    private static String nextCommand(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null && line.startsWith("TPPING")) {
        }
        return line;
    }
}
