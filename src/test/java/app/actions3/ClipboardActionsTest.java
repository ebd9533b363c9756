package app.actions3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;
import app.core.model4.StringMap;
import app.state.StateDef;

import java.nio.file.Path;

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
        ButtonPress.startApp(dataDir);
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

        ButtonPress.run(variables, copy, paste);

        assertEquals("copied 7", variables.get("$local{back}"));
    }
}
