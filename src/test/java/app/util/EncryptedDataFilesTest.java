package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import app.action.ButtonPress;
import app.action.writetofile.WriteToFileAction;
import app.core.actions.Action2;
import app.core.controls.AppPaths;
import app.flow.browser.Flow;
import app.flow.browser.FlowManager;
import app.folders.menu.ValueManager;
import app.state.StateDef;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data files kept encrypted (values.tp, flows.dat) are read back by the manager that wrote
 * them.
 */
class EncryptedDataFilesTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void valuesAreReadBackOnTheNextStart() throws Exception {
        ValueManager.getInstance().addFolder("", "Game");
        ValueManager.getInstance().addValue(new StateDef("lives", "Lives", "3"));
        File file = new File(AppPaths.getDataFolder() + "/values.tp");
        assertNotEquals('{', Files.readString(file.toPath()).charAt(0));

        // A new start makes a new manager, which loads the file.
        Field instance = ValueManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        assertEquals("Lives", ValueManager.getInstance().getValueText("lives"));
        assertEquals("3", ValueManager.getInstance().getValueById("lives").getDefaultValue());
        assertEquals(true, ValueManager.getInstance().hasFolder("", "Game"));
    }

    @Test
    void unreadableValuesFileIsKeptAsideBeforeTheNextSave() throws Exception {
        File file = new File(AppPaths.getDataFolder() + "/values.tp");
        Files.writeString(file.toPath(), "not a values file");
        Field instance = ValueManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        ValueManager.getInstance().addValue(new StateDef("coins", "Coins", "0"));

        assertEquals("not a values file", Files.readString(Path.of(file.getPath() + ".unreadable")));
    }

    @Test
    void flowsAreReadBackWithTheirActions() {
        WriteToFileAction write = new WriteToFileAction();
        write.loadJson(new JSONObject().put("KEY_TYPE", "WRITE_TO_FILE").put("KEY_FP", "out.txt").put("KEY_TV", "hi").toString());
        FlowManager manager = FlowManager.getInstance();
        manager.addFolder("", "Macros");
        manager.addFlow(new Flow(7100, "Greet", new ArrayList<Action2>(List.of(write))), "/Macros");

        manager.getRootFolder().getChildren().clear();
        manager.load();

        Flow loaded = manager.findFlowById(7100);
        assertEquals("Greet", loaded.getName());
        assertInstanceOf(WriteToFileAction.class, loaded.getFlowItems().get(0));
        assertEquals("Greet", manager.listFolderContents("/Macros").get(1).getName());
    }
}
