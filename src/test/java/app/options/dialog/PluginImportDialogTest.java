package app.options.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A plugin package unpacked into the plugins folder, ready for the plugin manager to load.
 */
class PluginImportDialogTest {

    @Test
    void packageIsUnpackedIntoItsOwnPluginFolder(@TempDir Path dir) throws Exception {
        File tpp = dir.resolve("demo.tpp").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tpp))) {
            zip.putNextEntry(new ZipEntry("DemoPlugin/entry.tp"));
            zip.write("{\"id\":\"demo\"}".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        File plugins = dir.resolve("plugins").toFile();

        ArrayList<File> folders = PluginImportDialog.unpack(tpp, plugins);

        assertEquals(1, folders.size());
        assertEquals("DemoPlugin", folders.get(0).getName());
        assertTrue(new File(folders.get(0), "entry.tp").exists());
    }
}
