package app.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import app.action.ButtonPress;
import app.action.filechange.OnFileChangesEvent;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action2;
import app.customstate.ui.MoveFolderDialog;
import app.frames.Messages;
import app.globalevents.values.GlobalEventCoolingDownMsg;
import app.globalevents.values.GlobalEventExecutedMsg;
import app.globalevents.values.GlobalEventToggledMsg;
import app.main.MainStage;
import app.util.BlowfishCipher;
import app.util.EventBusHolder;
import app.watch.FileChangeEvent;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableRow;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.PickResult;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Global events: a posted bus event that matches an event's trigger runs its flow, or its
 * cooldown flow while it cools down; the switch action turns events off and on; the store saves.
 */
class EventManagerTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    /** Collects the view's notifications: executed, rejected by cooldown, toggled. */
    static class ViewMessages {
        final ArrayList<String> seen = new ArrayList<>();
        @Subscribe public void executed(GlobalEventExecutedMsg m) { seen.add("executed " + m.getEventId()); }
        @Subscribe public void cooling(GlobalEventCoolingDownMsg m) { seen.add("cooldown " + m.getEventId()); }
        @Subscribe public void toggled(GlobalEventToggledMsg m) { seen.add("toggled " + m.getEventId()); }
    }

    private static Action2 write(File file, String text) {
        WriteToFileAction action = new WriteToFileAction();
        action.loadJson(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", file.getAbsolutePath()).put("KEY_TV", text).toString());
        return action;
    }

    private static String waitForContent(File file, String expected) throws Exception {
        for (int i = 0; i < 100 && !expected.equals(Files.readString(file.toPath())); i++) {
            Thread.sleep(50);
        }
        return Files.readString(file.toPath());
    }

    @Test
    void matchingEventRunsItsFlowThenItsCooldownFlowAndSwitchOffStopsIt(@TempDir Path dir) throws Exception {
        File watched = dir.resolve("watched.txt").toFile();
        File out = dir.resolve("out.txt").toFile();
        Files.writeString(out.toPath(), "");
        OnFileChangesEvent trigger = new OnFileChangesEvent();
        trigger.setFilePath(watched.getAbsolutePath());
        GlobalEvent event = new GlobalEvent(4711, "File watch", trigger, new ArrayList<>(List.of(write(out, "ran"))),
                new ArrayList<>(List.of(write(out, "cooling"))));
        event.setCooldown(60000);

        EventManager manager = EventManager.getInstance();
        manager.addFolder("", "Files");
        manager.insertEvent(event, "/Files");
        ViewMessages view = new ViewMessages();
        EventBusHolder.getBus().register(view);
        try {
            EventBusHolder.getBus().post(new FileChangeEvent(dir.resolve("other.txt").toFile()));
            EventBusHolder.getBus().post(new FileChangeEvent(watched));
            assertEquals("ran", waitForContent(out, "ran"));
            assertEquals(1, event.getExecCount());

            EventBusHolder.getBus().post(new FileChangeEvent(watched));
            assertEquals("cooling", waitForContent(out, "cooling"));
            assertEquals(GlobalEvent.REJECTED_COOLDOWN, event.getLastExecutionState());

            manager.setEventState(4711, 1);
            Files.writeString(out.toPath(), "");
            EventBusHolder.getBus().post(new FileChangeEvent(watched));
            Thread.sleep(300);
            assertEquals("", Files.readString(out.toPath()));
        } finally {
            EventBusHolder.getBus().unregister(view);
        }
        assertEquals(List.of("executed 4711", "cooldown 4711", "toggled 4711"), view.seen);

        // The store was saved with the event in its folder, switched off.
        EventNode saved = new EventNode();
        saved.fromJson(new JSONObject(BlowfishCipher.decrypt(Files.readString(EventManager.eventsPath))));
        assertFalse(saved.findEventById(4711).getEvent().isEnabled());
        assertNotNull(saved.findByPath("/Files").findEventById(4711));
    }

    private static MouseEvent click(MouseButton button, boolean control, Node on) {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, button, 1, false, control, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, new PickResult(on, 1, 1));
    }

    /** Clicks the view's row of this name, then fires the item of the menu that opens with this text. */
    @SuppressWarnings("unchecked")
    private static void clickRow(GlobalEventView view, String name, MouseButton button, boolean control, String menuItem) throws Exception {
        ButtonPress.onFx(() -> {
            for (Node n : view.lookupAll(".table-row-cell")) {
                TableRow<EventNode> row = (TableRow<EventNode>) n;
                if (row.getItem() != null && name.equals(row.getItem().getName())) {
                    row.fireEvent(click(button, control, row));
                }
            }
            for (Window w : Window.getWindows()) {
                if (w instanceof ContextMenu menu && menu.isShowing()) {
                    for (MenuItem item : menu.getItems()) {
                        if (item.getText() != null && item.getText().equals(menuItem)) {
                            item.fire();
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Picks this folder (null: the top level) in the showing move dialog and presses Move. */
    @SuppressWarnings("unchecked")
    private static void moveTo(String folder) throws Exception {
        ButtonPress.onFx(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof MoveFolderDialog dialog && dialog.isShowing()) {
                    TreeView<EventNode> tree = (TreeView<EventNode>) dialog.getScene().getRoot().lookup(".tree-view");
                    tree.getSelectionModel().select(tree.getRoot());
                    for (TreeItem<EventNode> item : tree.getRoot().getChildren()) {
                        if (item.getValue().getName().equals(folder)) {
                            tree.getSelectionModel().select(item);
                        }
                    }
                    tree.fireEvent(click(MouseButton.PRIMARY, false, new Text("folder")));
                    for (Node n : dialog.getScene().getRoot().lookupAll(".button")) {
                        if (Messages.getMessage("General_move").equals(((Button) n).getText())) {
                            ((Button) n).fire();
                        }
                    }
                }
            }
            return null;
        });
    }

    @Test
    void foldersMoveFromTheirMenuAndFromASelection() throws Exception {
        EventManager manager = EventManager.getInstance();
        manager.addFolder("", "Src");
        manager.addFolder("", "Dest");
        GlobalEventView view = ButtonPress.onFx(() -> {
            new MainStage(false); // the view sizes itself to the main window
            GlobalEventView v = new GlobalEventView();
            Stage stage = new Stage();
            stage.setScene(new Scene(v, 1000, 700));
            stage.show();
            return v;
        });

        // the folder menu's Move, into Dest; the view then shows Dest
        clickRow(view, "Src", MouseButton.SECONDARY, false, Messages.getMessage("General_move") + "...");
        moveTo("Dest");
        assertNotNull(manager.getRootFolder().findByPath("/Dest/Src"));
        assertNull(manager.getRootFolder().findByPath("/Src"));

        // a selection of the folder moved back to the top level
        clickRow(view, "Src", MouseButton.PRIMARY, true, null);
        clickRow(view, "Src", MouseButton.SECONDARY, false,
                Messages.getMessage("General_move") + " 1 " + Messages.getMessage("General.postfix_items"));
        moveTo(null);
        assertNotNull(manager.getRootFolder().findByPath("/Src"));
        assertNull(manager.getRootFolder().findByPath("/Dest/Src"));
    }
}
