package app.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.action.ButtonPress;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Settings fields built by the factory write the user's choice back into their entry.
 */
class SettingsNodeFactoryTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void startApp() {
        ButtonPress.startApp(dataDir);
    }

    @Test
    void firstPickInDropdownWithNoValueIsStored() throws Exception {
        PromptField field = new PromptFieldBuilder().setType(ControlType.TYPE_DROPDOWNBOX)
                .setValue(null)
                .setItems(new ArrayList<>(List.of("Top", "Bottom")))
                .build();

        ButtonPress.onFx(() -> {
            for (Node n : ((VBox) SettingsNodeFactory.build(field)).getChildren()) {
                if (n instanceof ComboBox<?> combo) {
                    combo.getSelectionModel().select(1);
                }
            }
            return null;
        });

        assertEquals("Bottom", field.getValue());
    }
}
