package app.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.controls.AppPaths;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.Page;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A button template placed on a page through the editor's grid, as PageEditorPanel does for an
 * "add button template at location" message.
 */
class ButtonGridPaneTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startToolkit() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void templatePlacedOnAnEmptyCellIsSavedWithThePage() {
        Page page = new Page();
        File file = new File(AppPaths.getPagesFolder() + File.separator + "Work.tml");
        page.setupPage("Work", file, false);
        ButtonGridPane grid = new ButtonGridPane();
        grid.page = page;
        ButtonConfig template = new ButtonConfig();
        template.setTitle("Lights");

        assertTrue(grid.applyJson(template.buildJson(false, false), new Coordinate(2, 1)));

        Page saved = new Page();
        saved.loadFromFile(file.getPath());
        assertEquals("Lights", saved.getButton(2, 1).getTitle());
    }
}
