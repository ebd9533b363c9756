package app.folders.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.controls.AppPaths;
import app.state.StateDef;
import app.state.StateNode;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Values kept by ValueManager: adding them, ids kept unique, and moving them between folders.
 */
class ValueManagerTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    private static StateNode find(ArrayList<StateNode> nodes, String name) {
        for (StateNode node : nodes) {
            if (node.getName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    @Test
    void valueWithATakenIdGetsANumberedIdAndIsSaved() {
        ValueManager manager = ValueManager.getInstance();

        assertEquals(1, manager.addValue(new StateDef("score", "Score", "0")));
        StateDef second = new StateDef("score", "Score 2", "5");
        assertEquals(2, manager.addValue(second));

        assertEquals("score0", second.getStateId());
        assertEquals("Score 2", manager.getValueText("score0"));
        assertTrue(new File(AppPaths.getDataFolder() + "/values.tp").exists());
    }

    @Test
    void valueMovedIntoAFolderLeavesTheRoot() {
        ValueManager manager = ValueManager.getInstance();
        manager.addValue(new StateDef("lives", "Lives", "3"));
        manager.addFolder("", "Game");

        manager.moveValue(find(manager.listFolder(""), "Lives"), "", "Game");

        assertNotNull(find(manager.listFolder("Game"), "Lives"));
        assertEquals(null, find(manager.listFolder(""), "Lives"));
    }

    @Test
    void folderMovedIntoItsOwnSubfolderStaysInTheTree() {
        ValueManager manager = ValueManager.getInstance();
        manager.addFolder("", "Outer");
        manager.addFolder("Outer", "Inner");

        manager.moveValue(find(manager.listFolder(""), "Outer"), "", "Outer/Inner");

        assertNotNull(find(manager.listFolder(""), "Outer"));
        assertNotNull(find(manager.listFolder("Outer"), "Inner"));
    }
}
