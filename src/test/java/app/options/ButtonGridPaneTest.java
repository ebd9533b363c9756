package app.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.controls.AppPaths;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.ui.NumericSpinner;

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

    @Test
    void scaledSpinnerReadsBackTheValueItReportsToItsListener() throws Exception {
        double[] reported = new double[1];
        // the button spacing spinner of the page settings: 0 to 120, scale 4
        NumericSpinner spacing = ButtonPress.onFx(() -> {
            NumericSpinner spinner = new NumericSpinner(0, 120, 1, 1, 4);
            spinner.setValueListener((newValue, oldValue) -> reported[0] = newValue);
            spinner.setValue(5);
            return spinner;
        });

        assertEquals(20, reported[0]);
        assertEquals(reported[0], spacing.getValue());
    }
}
