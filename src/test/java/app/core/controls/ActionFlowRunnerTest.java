package app.core.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.action.writetofile.EndFileIfAction;
import app.actions.LogicElseAction;
import app.actions.LogicRepeatAmountEndAction;
import app.actions.LogicStopButtonAction;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.model4.StringMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flow logic ActionFlowRunner applies to a button's action list: if/else branches, repeat
 * loops and the stop action.
 */
class ActionFlowRunnerTest {

    @TempDir
    static Path dataDir;

    @TempDir
    Path dir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    private static void runFlow(Action2... actions) {
        new ActionFlowRunner(new ArrayList<>(List.of(actions)), "test", null, false, "test", new StringMap(), null, "test").run();
    }

    private static Action2 append(File file, String text) {
        return ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "APPEND_TO_FILE")
                .put("KEY_FP", file.getAbsolutePath()).put("KEY_TV", text).toString());
    }

    private static Action2 ifFileExists(File file) {
        return ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "IF_FILE_ACTION")
                .put("KEY_FP", file.getAbsolutePath()).put("KEY_FA", 3).toString());
    }

    private String runIfElse(boolean flagExists) throws Exception {
        File flag = dir.resolve("flag.txt").toFile();
        if (flagExists) {
            Files.writeString(flag.toPath(), "");
        }
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");

        runFlow(append(out, "a"), ifFileExists(flag), append(out, "then"), new LogicElseAction(), append(out, "else"),
                new EndFileIfAction(), append(out, "z"));
        return Files.readString(out.toPath());
    }

    @Test
    void trueConditionRunsOnlyTheThenBranch() throws Exception {
        assertEquals("athenz", runIfElse(true));
    }

    @Test
    void falseConditionRunsOnlyTheElseBranch() throws Exception {
        assertEquals("aelsez", runIfElse(false));
    }

    @Test
    void elseOfANestedIfBelongsToTheInnerBlock() throws Exception {
        File missing = dir.resolve("missing.txt").toFile();
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");

        // outer if is true, inner if is false: only the inner else and the outer then-part run
        runFlow(ifFileExists(out), ifFileExists(missing), append(out, "inner"), new LogicElseAction(), append(out, "innerElse"),
                new EndFileIfAction(), append(out, "outer"), new LogicElseAction(), append(out, "outerElse"), new EndFileIfAction());

        assertEquals("innerElseouter", Files.readString(out.toPath()));
    }

    @Test
    void repeatRunsItsBodyTheGivenNumberOfTimes() throws Exception {
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");
        Action2 repeat = ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "REPEAT_AMOUNT_ACTION").put("kA", "3").toString());

        runFlow(repeat, append(out, "x"), new LogicRepeatAmountEndAction(), append(out, "-"));

        assertEquals("xxx-", Files.readString(out.toPath()));
    }

    @Test
    void stopActionEndsTheRun() throws Exception {
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");

        runFlow(append(out, "before"), new LogicStopButtonAction(), append(out, "after"));

        assertEquals("before", Files.readString(out.toPath()));
    }
}
