package app.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action2;
import app.core.model4.StringMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "If a value is ..." in a button press: only the branch the value picks runs.
 */
class IfStatementActionTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    private static Action2[] ifModeIsOn(File out) {
        IfStatementAction condition = new IfStatementAction();
        condition.loadJson(new JSONObject().put("KEY_TYPE", "LOGIC_IF_ACTION").put("KEY_STATE_NAME", "$local{mode}")
                .put("KEY_STATE_STRING_VALUE", "on").put("KEY_STATE_VALUE_TYPE", 1).toString());
        return new Action2[] { condition, write(out, "then"), new LogicElseAction(), write(out, "else"), new LogicIfEndAction() };
    }

    private static WriteToFileAction write(File file, String text) {
        WriteToFileAction action = new WriteToFileAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", file.getAbsolutePath()).put("KEY_TV", text).toString());
        return action;
    }

    @Test
    void onlyTheBranchTheValuePicksRuns(@TempDir Path dir) throws Exception {
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");
        StringMap variables = new StringMap();

        variables.put("$local{mode}", "ON");
        ButtonPress.run(variables, ifModeIsOn(out));
        assertEquals("then", Files.readString(out.toPath()));

        variables.put("$local{mode}", "off");
        ButtonPress.run(variables, ifModeIsOn(out));
        assertEquals("else", Files.readString(out.toPath()));
    }
}
