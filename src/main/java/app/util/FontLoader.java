/*
 * Loads four bundled fonts into static fields. Font.loadFont also registers each family with
 * JavaFX and returns null if the resource cannot be read.
 */
package app.util;

import javafx.scene.text.Font;
import javafx.stage.Stage;

public class FontLoader {

    private static Font robotoFont;
    private static Font oswaldSmallFont;
    private static Font oswaldLargeFont;
    private static Font scriptFont;

    /**
     * stage must be non-null. Paths starting with "/" resolve from the classpath root. The Oswald
     * file is read twice, at 16 and at 20 points.
     */
    public static void loadFonts(Stage stage) {
        scriptFont = Font.loadFont(stage.getClass().getResourceAsStream("/resources/font_DancingScript.ttf"), 12d);
        oswaldSmallFont = Font.loadFont(stage.getClass().getResourceAsStream("/resources/font_Oswald-Regular.ttf"), 16d);
        oswaldLargeFont = Font.loadFont(stage.getClass().getResourceAsStream("/resources/font_Oswald-Regular.ttf"), 20d);
        robotoFont = Font.loadFont(stage.getClass().getResourceAsStream("/resources/font_Roboto-Regular.ttf"), 12d);
    }

}
