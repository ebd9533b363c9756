package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.controls.AppPaths;

import java.io.FileReader;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings kept in config.properties in the data folder.
 */
class SettingsTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    @Test
    void savedValuesAreWrittenToConfigPropertiesAndKeptBeside() throws Exception {
        Settings.getInstance().save("usedNetworkInterface", "eth0 | 192.168.1.20");
        Settings.getInstance().saveInt("connectionPort", 12200);

        Properties stored = new Properties();
        try (FileReader in = new FileReader(dataDir.resolve("config.properties").toFile())) {
            stored.load(in);
        }
        assertEquals("eth0 | 192.168.1.20", stored.getProperty("usedNetworkInterface"));
        assertEquals("12200", stored.getProperty("connectionPort"));
        assertEquals(12200, Settings.getInstance().getInt("connectionPort", 1));
        assertEquals(7, Settings.getInstance().getInt("neverSavedKey", 7));
    }
}
