package app.core.model4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.input.MoveMouseAction;
import app.core.controls.AppPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A page is saved as a .tml file and loaded back the way the page manager does it.
 */
class PageTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    @Test
    void savedPageLoadsWithButtonsInTheirCells() {
        Page page = new Page();
        page.setTitle("Stream");
        page.setPath("/Stream.tml");
        page.setColumns(5);
        page.setRows(3);
        ButtonConfig button = new ButtonConfig();
        button.setTitle("Scene A");
        button.addPressAction(new MoveMouseAction());
        page.setButton(2, 1, button);
        page.save();

        Page loaded = new Page();
        assertEquals(1, loaded.loadFromFile(AppPaths.getPagesFolder() + "/Stream.tml"));

        assertEquals("Stream", loaded.getTitle());
        assertEquals(5, loaded.getColumns());
        assertEquals("Scene A", loaded.getButton(2, 1).getTitle());
        assertInstanceOf(MoveMouseAction.class, loaded.getButton(2, 1).getPressActions().get(0));
        assertTrue(loaded.getButton(1, 2).isEmptyButton());
    }

    @Test
    void legacyFlatPagesSplitIndicesByColumnCountAndBadFilesReportACode() {
        JSONArray flat = new JSONArray();
        for (int i = 0; i < 6; i++) {
            flat.put("{}");
        }
        ButtonConfig button = new ButtonConfig();
        button.setTitle("Old");
        flat.put(5, button.toJsonString(false));
        JSONObject legacy = new JSONObject().put("KEY_TITLE", "Old page").put("KEY_COLUMNS", 4).put("KEY_ROWS", 2)
                .put("KEY_TOUCH_OBJECTS", flat);

        Page page = new Page();
        assertEquals(1, page.loadFromJson(legacy.toString(), false));
        assertEquals("Old", page.getButton(1, 1).getTitle());

        assertEquals(301, new Page().loadFromJson("{\"KEY_COLUMNS\":4}", false));
        assertEquals(303, new Page().loadFromFile(dataDir.resolve("missing.tml").toString()));
    }

    @Test
    void deletingAPageRemovesOnlyItsOwnBackgroundFile() throws IOException {
        Path icons = Files.createDirectories(Path.of(AppPaths.getIconsFolder()));

        new Page().deletePage();
        assertTrue(Files.isDirectory(icons), "a page without a background image keeps the empty icons folder");

        Path background = Files.createFile(icons.resolve("BG_1.png"));
        Page page = new Page();
        page.setBackgroundImage("BG_1.png");
        page.deletePage();
        assertFalse(Files.exists(background));
        assertTrue(Files.isDirectory(icons));
    }

    @Test
    void movingAPageIntoItsOwnFolderKeepsItsFile() {
        Page page = new Page();
        page.setTitle("Stay");
        page.setPath("/Stay.tml");
        page.save();

        page.moveToFolder("/");

        assertTrue(Files.exists(Path.of(AppPaths.getPagesFolder(), "Stay.tml")));
        assertEquals(1, new Page().loadFromFile(AppPaths.getPagesFolder() + "/Stay.tml"));
    }
}
