package app.pageexport.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.action.handlers.ChangeButtonVisualsAction;
import app.core.controls.AppPaths;
import app.core.model4.ButtonConfig;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.pages.PageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TreeItem;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A page exported from the export dialog shows up, with its title, in the import dialog that
 * opens the exported file; a page whose name is taken is offered rename / replace / skip.
 */
class PageExportImportTest {

    @TempDir
    static Path dataDir;

    /** A 1x1 GIF, the icon file of the exported buttons. */
    static final byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    @BeforeAll
    static void startApp() {
        ButtonPress.startApp(dataDir);
    }

    private static <T> T onFx(Callable<T> task) throws Exception {
        return ButtonPress.onFx(task, 20);
    }

    /** A page of this name with one button of this title at column 1, row 1. */
    private static Page pageWithButton(String name, String buttonTitle) {
        Page page = new Page();
        page.setTitle(name);
        page.setPath("/" + name + ".tml");
        ButtonConfig button = new ButtonConfig();
        button.setTitle(buttonTitle);
        page.setButton(1, 1, button);
        return page;
    }

    private static File finishedExport() throws Exception {
        for (int i = 0; i < 200; i++) {
            File[] files = new File(AppPaths.getExportFolder()).listFiles((d, n) -> n.endsWith(".tpz2"));
            if (files != null && files.length == 1) {
                try (ZipFile zip = new ZipFile(files[0])) {
                    if (zip.getEntry("version.json") != null) {
                        return files[0];
                    }
                } catch (java.io.IOException stillWriting) {
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void exportedPageIsOfferedForImport() throws Exception {
        Page page = pageWithButton("Stream", "Scene A");
        page.save();
        PageManager.getInstance().reload();
        assertNotNull(PageManager.getInstance().getPage("/Stream.tml"));

        onFx(() -> {
            PageExportDialog export = new PageExportDialog("/Stream.tml");
            ((Button) export.getScene().getRoot().lookup(".primaryButton")).fire();
            return null;
        });
        File exported = finishedExport();
        assertNotNull(exported);

        PageImportStage importStage = onFx(() -> new PageImportStage(exported, "test"));
        String offered = null;
        for (int i = 0; i < 100 && offered == null; i++) {
            Thread.sleep(100);
            offered = onFx(() -> {
                if (importStage.rootItem.getChildren().isEmpty()) {
                    return null;
                }
                TreeItem<ImportItem> pages = importStage.rootItem.getChildren().get(0);
                return pages.getChildren().isEmpty() ? "" : pages.getChildren().get(0).getValue().getName();
            });
        }
        assertEquals("Stream", offered);
    }

    /** Exports the saved page from the export dialog and returns the exported file. */
    private static File exportPage(Page page) throws Exception {
        File[] earlier = new File(AppPaths.getExportFolder()).listFiles((d, n) -> n.endsWith(".tpz2"));
        for (File old : earlier == null ? new File[0] : earlier) {
            old.delete(); // finishedExport expects the one file of this export
        }
        page.save();
        PageManager.getInstance().reload();
        onFx(() -> {
            PageExportDialog export = new PageExportDialog(page.getPath());
            ((Button) export.getScene().getRoot().lookup(".primaryButton")).fire();
            return null;
        });
        File exported = finishedExport();
        assertNotNull(exported);
        return exported;
    }

    /**
     * Opens the import of the file, picks the option for the page whose name is taken, imports
     * and waits until the import window closes; returns the ids of the options offered.
     */
    @SuppressWarnings("unchecked")
    private static List<Integer> importPicking(File exported, int optionId) throws Exception {
        Platform.setImplicitExit(false); // as the main window sets it: closing the import keeps the app
        PageImportStage importStage = onFx(() -> {
            PageImportStage stage = new PageImportStage(exported, "test");
            stage.show();
            return stage;
        });
        ComboBox<ChoiceItem> choice = null;
        for (int i = 0; i < 100 && choice == null; i++) {
            Thread.sleep(100);
            choice = onFx(() -> {
                for (javafx.scene.Node node : importStage.getScene().getRoot().lookupAll(".combo-box")) {
                    return (ComboBox<ChoiceItem>) node;
                }
                return null;
            });
        }
        assertNotNull(choice, "no rename / replace / skip choice offered for the taken name");
        ComboBox<ChoiceItem> offered = choice;
        List<Integer> ids = onFx(() -> offered.getItems().stream().map(ChoiceItem::getId).toList());
        onFx(() -> {
            offered.setValue(ChoiceItem.findById(optionId, PageImportStage.existingAssetOptions));
            ((Button) importStage.getScene().getRoot().lookup(".primaryButton")).fire();
            return null;
        });
        // The import window closes once the pages are in place.
        for (int i = 0; i < 100 && onFx(importStage::isShowing); i++) {
            Thread.sleep(100);
        }
        return ids;
    }

    @Test
    void pageWhoseNameIsTakenIsReplacedWhenReplaceIsPicked() throws Exception {
        Page page = pageWithButton("Deck", "Exported");
        File exported = exportPage(page);
        try {
            page.getButton(1, 1).setTitle("Edited since");
            page.save();

            assertEquals(List.of(0, 1, 2), importPicking(exported, 1));
            Page onDisk = new Page();
            onDisk.loadFromFile(AppPaths.getPagesFolder() + File.separator + "Deck.tml");
            assertEquals("Exported", onDisk.getButton(1, 1).getTitle());
            assertEquals(0, new File(AppPaths.getPagesFolder()).listFiles((d, n) -> n.startsWith("Deck-")).length);
        } finally {
            exported.delete();
        }
    }

    @Test
    void renamedPageLandsAtTheNameLinksAreRemappedTo() throws Exception {
        Page page = new Page();
        page.setTitle("Beta");
        page.setPath("/Beta.tml");
        File exported = exportPage(page);
        try {
            importPicking(exported, 0);
            // Links to the page are remapped to the free name picked first, /Beta-1.tml.
            assertTrue(new File(AppPaths.getPagesFolder(), "Beta-1.tml").exists());
            assertFalse(new File(AppPaths.getPagesFolder(), "Beta-1-1.tml").exists());
        } finally {
            exported.delete();
        }
    }

    @Test
    void exportedButtonIsImportedWithTheBytesOfItsGifIcon() throws Exception {
        FileUtils.writeByteArrayToFile(new File(AppPaths.getIconsFolder(), "wave.gif"), gif);
        ButtonConfig button = new ButtonConfig();
        button.setTitle("Wave");
        button.setIconFile("wave.gif");
        // a button file (.tpb) holds toJsonString(true), the icon embedded as base64
        ButtonConfig imported = ButtonConfig.fromJsonString(button.toJsonString(true));
        assertArrayEquals(gif, Files.readAllBytes(Path.of(imported.getIconPath())));
    }

    @Test
    void exportedButtonKeepsTheEditLayersOfItsVisualsActionIcon() throws Exception {
        FileUtils.writeByteArrayToFile(new File(AppPaths.getIconsFolder(), "edited.gif"), gif);
        ChangeButtonVisualsAction visuals = new ChangeButtonVisualsAction();
        visuals.loadJson(new JSONObject().put("KEY_TYPE", "CHANGE_BUTTON_VISUALS_ACTION").put("KEY_IS_CHANGE_ICON", true)
                .put("KEY_FILENAME", "edited.gif")
                .put("kIAs", new JSONArray().put(new JSONObject().put("KEY_TYPE", "IMAGE_ADJUSTMENT_GREYSCALE"))).toString());
        ButtonConfig button = new ButtonConfig();
        button.getPressActions().add(visuals);

        ButtonConfig imported = ButtonConfig.fromJsonString(button.toJsonString(true));

        JSONArray layers = new JSONObject(imported.getPressActions().get(0).toJsonString()).getJSONArray("kIAs");
        assertEquals(1, layers.length());
        assertEquals("IMAGE_ADJUSTMENT_GREYSCALE", layers.getJSONObject(0).getString("KEY_TYPE"));
    }
}
