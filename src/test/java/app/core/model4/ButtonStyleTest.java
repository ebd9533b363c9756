package app.core.model4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.core.controls.AppPaths;

import java.awt.Color;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Copy style / paste style in the page editor: the style taken from one button and put on another
 * must give back every field, not swap any.
 */
class ButtonStyleTest {

    @TempDir
    static Path dataDir;

    @BeforeAll
    static void useTempDataFolder() {
        AppPaths.dataFolder = dataDir.toString();
    }

    @Test
    void pastedStyleKeepsTextPositionAndBackgroundDirection() {
        ButtonConfig source = new ButtonConfig();
        source.setTextPosition(2);
        source.setBackgroundDirection(3);
        source.setTextSize(21);
        source.setBackgroundStart(Color.RED);
        source.setTextShadow(true);

        ButtonConfig target = new ButtonConfig();
        target.applyStyle(source.getStyle());

        assertEquals(2, target.getTextPosition());
        assertEquals(3, target.getBackgroundDirection());
        assertEquals(21, target.getTextSize());
        assertEquals(Color.RED, target.getBackgroundStart());
        assertEquals(true, target.isTextShadow());
    }
}
