package app.core.actions2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.actions.ActionFactory;
import app.core.controls.AppPaths;
import app.core.model4.Page;
import app.core.pages.PageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A press of a button on a saved page runs that button's actions, as a phone's BTNU message does.
 */
class ButtonPressThreadTest {

    @TempDir
    Path dataDir;

    @BeforeAll
    static void startToolkit() {
        // the values registry that resolves placeholders loads images, which needs the JavaFX toolkit
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
        }
    }

    @Test
    void pressRunsTheButtonsWriteToFileAction() throws Exception {
        AppPaths.dataFolder = dataDir.toString();
        File out = dataDir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");

        Page page = new Page();
        page.setTitle("deck");
        page.setPath(File.separator + "deck.tml");
        page.getButton(1, 0).getPressActions().add(ActionFactory.createAction(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE")
                .put("KEY_FP", out.getAbsolutePath()).put("KEY_TV", "pressed").toString()));
        page.save();
        PageManager.getInstance().reload();

        new ButtonPressThread(new JSONObject().put("x", 1).put("y", 0), File.separator + "deck.tml").run();

        long deadline = System.currentTimeMillis() + 5000;
        while (Files.readString(out.toPath()).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("pressed", Files.readString(out.toPath()));
    }
}
