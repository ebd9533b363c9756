package app.actions3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.actions.Action2;
import app.core.controls.ActionFlowRunner;
import app.core.controls.AppPaths;
import app.core.model4.StringMap;
import app.state.StateDef;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Value to clipboard and clipboard to value, run as a button press runs them.
 */
class ClipboardActionsTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startFx() {
        AppPaths.dataFolder = dataDir.toString();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    @Test
    void valueGoesToTheClipboardAndBack() {
        SetClipboardContentAction copy = new SetClipboardContentAction();
        copy.loadJson(new JSONObject().put("KEY_TYPE", "VALUE_TO_CLIPBOARD_ACTION").put("kT", "copied $local{n}").toString());
        ClipboardToValueAction paste = new ClipboardToValueAction();
        paste.loadJson(new JSONObject().put("KEY_TYPE", "CLIPBOARD_TO_VALUE_ACTION")
                .put("kV", new StateDef("$local{back}", "back", "").toJson().toString()).toString());
        StringMap variables = new StringMap();
        variables.put("$local{n}", "7");

        new ActionFlowRunner(new ArrayList<Action2>(List.of(copy, paste)), "test", null, false, "test", variables, null, "test").run();

        assertEquals("copied 7", variables.get("$local{back}"));
    }
}
