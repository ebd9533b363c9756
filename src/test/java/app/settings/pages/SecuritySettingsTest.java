package app.settings.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.action.ButtonPress;
import app.core.utilities.Pref;
import app.util.BlowfishCipher;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Security settings page lists the devices allowed to connect; revoking one takes its code
 * out of the stored lists, so it must be entered again.
 */
class SecuritySettingsTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startApp() {
        ButtonPress.startApp(dataDir);
    }

    private String savedData;
    private String savedAllowed;

    @BeforeEach
    void keepStoredLists() {
        savedData = Pref.getInstance().getSecureConnectionData();
        savedAllowed = Pref.getInstance().getSecureAllowed();
    }

    @AfterEach
    void restoreStoredLists() {
        Pref.getInstance().setSecureConnectionData(savedData);
        Pref.getInstance().setSecureAllowed(savedAllowed);
    }

    private static VBox devices(VBox page) {
        for (Node n : page.getChildren()) {
            if (n instanceof ScrollPane) {
                return (VBox) ((ScrollPane) n).getContent();
            }
        }
        throw new AssertionError("no device list");
    }

    @Test
    void revokeRemovesOnlyThatDevice() throws Exception {
        Pref.getInstance().setSecureConnectionData(BlowfishCipher.encrypt("[]"));
        Pref.getInstance().setSecureAllowed("");
        Pref.getInstance().addAllowedConnection("Phone", "ab12");
        Pref.getInstance().addAllowedConnection("Tablet", "cd34");

        CompletableFuture<Integer> rowsLeft = new CompletableFuture<>();
        Platform.runLater(() -> {
            VBox page = new VBox();
            new SecuritySettings().populate(page);
            for (Node row : devices(page).getChildren()) {
                HBox cells = (HBox) row;
                if (((Label) cells.getChildren().get(0)).getText().equals("ab12")) {
                    ((Button) cells.getChildren().get(2)).fire();
                    break;
                }
            }
            rowsLeft.complete(devices(page).getChildren().size());
        });

        assertEquals(1, rowsLeft.get(10, TimeUnit.SECONDS));
        assertFalse(Pref.getInstance().hasAllowedConnection("Phone", "ab12"));
        assertTrue(Pref.getInstance().hasAllowedConnection("Tablet", "cd34"));
    }
}
