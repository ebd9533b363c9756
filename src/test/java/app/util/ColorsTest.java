package app.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Colour texts as the upgrade options, plugins and tiles store and read them.
 */
class ColorsTest {

    @Test
    void pickedColourSurvivesTheStoredTextForms() {
        javafx.scene.paint.Color picked = javafx.scene.paint.Color.rgb(0x12, 0x34, 0x56, 0x80 / 255.0);

        String argb = Colors.toHexArgb(Colors.fromFxColor(picked));       // upgrade option fields
        assertEquals("#80123456", argb);
        assertEquals(picked, Colors.toFxColor(Colors.parseArgb(argb)));

        String rgba = Colors.toHexRgba(Colors.fromFxColor(picked));       // plugin values
        assertEquals("#12345680", rgba);
        assertEquals(Colors.fromFxColor(picked), Colors.parseRgba(rgba));
        assertEquals("#123456", Colors.fromFxColor(Colors.parseHex("#123456")));
    }

    @Test
    void lightBackgroundsAreTold() {
        assertTrue(Colors.isLight(new java.awt.Color(0xF0F0F0)));
        assertFalse(Colors.isLight(Colors.BACKGROUND_SLATE));
    }
}
