package app.actions2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.actions.LogicRepeatAmountEndAction;
import app.core.actions.ActionFactory;
import app.core.model4.StringMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start application on Linux, run as a button press runs it.
 */
@EnabledOnOs(OS.LINUX)
class StartApplicationActionTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void shellScriptRunsWithItsArguments(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.txt");
        Path script = dir.resolve("job.sh");
        Files.writeString(script, "printf '%s-%s' \"$1\" \"$2\" > '" + out + "'\n");
        StartApplicationAction start = new StartApplicationAction();
        // no run type stored: a .sh path on Linux is run as a bash script
        start.loadJson(new JSONObject().put("KEY_TYPE", "START_APPLICATION_ACTION").put("KEY_PATH", script.toString())
                .put("KEY_COMMANDLINE", "first second").put("kWFE", true).toString());

        ButtonPress.run(new StringMap(), start);

        assertEquals("first-second", Files.readString(out));
    }

    @Test
    void scriptArgumentsTakeTheLoopCounter(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.txt");
        Path script = dir.resolve("count.sh");
        Files.writeString(script, "printf '%s;' \"$1\" >> '" + out + "'\n");
        StartApplicationAction start = new StartApplicationAction();
        start.loadJson(new JSONObject().put("KEY_TYPE", "START_APPLICATION_ACTION").put("KEY_PATH", script.toString())
                .put("KEY_COMMANDLINE", "$local{repeatlevel1}").put("kWFE", true).put("kRT", 23).toString());

        ButtonPress.run(new StringMap(), ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "REPEAT_AMOUNT_ACTION").put("kA", "2").toString()),
                start, new LogicRepeatAmountEndAction());

        assertEquals("1;2;", Files.readString(out));
    }

    @Test
    void waitedScriptLeavesItsExitCodeAndOutput(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("exit.sh");
        Files.writeString(script, "seq 1 10000\nexit 3\n");
        StartApplicationAction start = new StartApplicationAction();
        start.loadJson(new JSONObject().put("KEY_TYPE", "START_APPLICATION_ACTION").put("KEY_PATH", script.toString())
                .put("KEY_COMMANDLINE", "").put("kWFE", true).put("kRT", 12).put("kBT", "/bin/sh").toString());

        StringMap variables = ButtonPress.run(new StringMap(), start);

        assertEquals("3", variables.get("$local{ScriptResultCode}"));
        // the output lines are stored joined, all of them by the time the action is done
        assertEquals(IntStream.rangeClosed(1, 10000).mapToObj(Integer::toString).collect(Collectors.joining()),
                variables.get("$local{ScriptResultData}"));
    }
}
