package app.core.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.core.controls.AppPaths;
import app.util.BlowfishCipher;

import java.nio.file.Path;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The list of devices allowed to connect, kept in preferences encrypted by BlowfishCipher.
 */
class PrefAllowedConnectionsTest {

    @TempDir
    Path dataDir;

    private String saved;

    @BeforeEach
    void keepStoredList() {
        AppPaths.dataFolder = dataDir.toString();
        saved = Pref.getInstance().getSecureConnectionData();
        Pref.getInstance().setSecureConnectionData(BlowfishCipher.encrypt("[]"));
    }

    @AfterEach
    void restoreStoredList() {
        Pref.getInstance().setSecureConnectionData(saved);
    }

    @Test
    void addedDeviceCodeIsAllowedAndStoredEncrypted() {
        Pref.getInstance().addAllowedConnection("Phone", "ab12cd");

        assertTrue(Pref.getInstance().hasAllowedConnection("Other name", "AB12CD"));
        assertFalse(Pref.getInstance().hasAllowedConnection("Phone", "zz99"));

        String stored = Pref.getInstance().getSecureConnectionData();
        assertFalse(stored.contains("ab12cd"));
        assertTrue(new JSONArray(BlowfishCipher.decrypt(stored)).getJSONObject(0).getString("code").equals("ab12cd"));
    }

    @Test
    void plainTextIsNoCipherText() {
        assertThrows(IllegalArgumentException.class, () -> BlowfishCipher.decrypt("[{\"code\":\"1\"}]"));
    }
}
