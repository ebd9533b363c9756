package app.core.association;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.action.filechange.OnFileChangesEvent;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action2;
import app.core.dialogs.ConfirmWindow;
import app.event.GlobalEvent;
import app.event.EventManager;
import app.event.EventNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An exported global events file (.tpe) handed to the app is imported after the user confirms,
 * stored, and read back from the store.
 */
class EventFileImportTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void confirmedEventFileIsImportedAndStored(@TempDir Path dir) throws Exception {
        OnFileChangesEvent trigger = new OnFileChangesEvent();
        trigger.setFilePath(dir.resolve("watched.txt").toString());
        WriteToFileAction write = new WriteToFileAction();
        write.loadJson(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", dir.resolve("out.txt").toString()).put("KEY_TV", "ran").toString());
        // Written as the events view exports them: the picked nodes under one folder.
        EventNode node = new EventNode();
        node.setName("On save");
        node.setEvent(new GlobalEvent(99, "On save", trigger, new ArrayList<Action2>(List.of(write)), new ArrayList<>()));
        EventNode export = new EventNode();
        export.setFolder(true);
        export.addChild(node);
        File tpe = dir.resolve("Shared.tpe").toFile();
        Files.writeString(tpe.toPath(), export.toJson().toString());

        FileImportManager manager = FileImportManager.getInstance();
        assertTrue(manager.registerFile(tpe.getAbsolutePath()));
        CompletableFuture<Void> confirmed = new CompletableFuture<>();
        Platform.runLater(() -> {
            manager.importFirstAssociation();
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window instanceof ConfirmWindow confirm) {
                    ((Button) confirm.getButtonBox().getChildren().get(0)).fire();
                }
            }
            confirmed.complete(null);
        });
        confirmed.get(10, TimeUnit.SECONDS);

        assertEquals(0, manager.getAssociations().size());
        EventManager events = EventManager.getInstance();
        events.getRootFolder().getChildren().clear();
        events.load();
        GlobalEvent imported = events.getRootFolder().collectEvents().get(0);
        assertEquals("On save", imported.getName());
        assertInstanceOf(OnFileChangesEvent.class, imported.getEventAction());
        assertInstanceOf(WriteToFileAction.class, imported.getActions().get(0));
    }
}
