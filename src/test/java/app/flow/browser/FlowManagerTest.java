package app.flow.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.controls.AppPaths;
import app.core.flow.FlowNode;

import java.nio.file.Path;
import java.util.ArrayList;

import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flows kept in folders, the way the flows view adds, lists and moves them.
 */
class FlowManagerTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    private static FlowNode find(ArrayList<FlowNode> nodes, String name) {
        for (FlowNode node : nodes) {
            if (node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    @Test
    void flowAddedToAFolderIsListedThereSavedAndMovable() {
        FlowManager manager = FlowManager.getInstance();
        manager.addFolder("", "Macros");
        manager.addFlow(new Flow(7001, "Greet", new ArrayList<>()), "/Macros");

        ArrayList<FlowNode> listed = manager.listFolderContents("/Macros");
        assertEquals("..", listed.get(0).getName());
        FlowNode greet = find(listed, "Greet");
        assertEquals(7001, greet.getFlowObject().getId());
        assertTrue(manager.isSavedFlow("Greet"));

        manager.moveFlow(greet, "/Macros", "");

        assertEquals(null, find(manager.listFolderContents("/Macros"), "Greet"));
        assertEquals(greet, find(manager.listFolderContents(""), "Greet"));
    }

    @Test
    void renamedFlowIsFoundUnderItsNewNameInThePicker() {
        FlowManager manager = FlowManager.getInstance();
        Flow flow = new Flow(7101, "Before", new ArrayList<>());
        manager.addFlow(flow, "");
        // the flows view's edit renames the flow object and saves
        flow.setName("After");
        manager.save();

        ArrayList<TreeItem<FlowNode>> items = manager.getTreeItems("after");
        assertEquals(1, items.size());
        assertEquals("After", items.get(0).getValue().getName());
    }

    @Test
    void deletingAFolderRemovesItByName() {
        FlowManager manager = FlowManager.getInstance();
        manager.addFolder("", "Old");
        FlowNode folder = find(manager.listFolderContents(""), "Old");

        manager.deleteItem(folder);

        assertEquals(null, find(manager.listFolderContents(""), "Old"));
    }
}
