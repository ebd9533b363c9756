package app.util;

import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;

import java.awt.Color;
import java.util.ArrayList;

/**
 * Named colours of the colour schemes and converters between java.awt.Color, JavaFX Color, packed
 * RGB ints and web strings. Web strings are "#rrggbb"; the RGBA forms are "#rrggbbaa" and the ARGB
 * forms "#aarrggbb". Also keeps the colours last picked in colour pickers, newest first.
 */
public class Colors {

    public static final Color GREEN_LIME = new Color(0x7CB342);
    public static final Color GREEN_DEEP = new Color(0x33691E);
    public static final Color GREEN_DARKEST = new Color(0x263238);
    public static final Color GREEN_LIGHT = new Color(0x66BB6A);
    public static final Color GREEN_FOREST = new Color(0x2E7D32);
    public static final Color GREEN_DARK = new Color(0x1B5E20);
    public static final Color GREEN_OLIVE = new Color(0x1E3A1F);
    public static final Color ORANGE_AMBER = new Color(0xFFA000);
    public static final Color ORANGE_BURNT = new Color(0xB26A00);
    public static final Color ORANGE_CLAY = new Color(0xD87D4A);
    public static final Color ORANGE_RUST = new Color(0x8C3B12);
    public static final Color ORANGE_BRIGHT = new Color(0xFF7043);
    public static final Color ORANGE_DARK = new Color(0xBF360C);
    public static final Color TEAL_SOFT = new Color(0x4DB6AC);
    public static final Color TEAL_DEEP = new Color(0x00695C);
    public static final Color TEAL_DARK = new Color(0x00897B);
    public static final Color TEAL_DARKER = new Color(0x004D40);
    public static final Color TEAL_OCEAN = new Color(0x005662);
    public static final Color PINK_ROSE = new Color(0xEC407A);
    public static final Color PINK_WINE = new Color(0x880E4F);
    public static final Color BLUE_ROYAL = new Color(0x1E88E5);
    public static final Color BLUE_NAVY = new Color(0x0D47A1);
    public static final Color BLUE_SKY = new Color(0x29B6F6);
    public static final Color BLUE_SKY_BRIGHT = new Color(0x03A9F4);
    public static final Color BLUE_DEEP_SEA = new Color(0x01579B);
    public static final Color BLUE_TEAL = new Color(0x0097A7);
    public static final Color BLUE_AZURE = new Color(0x42A5F5);
    public static final Color BLUE_CERULEAN = new Color(0x2A7AB0);
    public static final Color BLUE_SLATE = new Color(0x34495E);
    public static final Color BLUE_STEEL = new Color(0x4682B4);
    public static final Color RED_ROSE = new Color(0xE53935);
    public static final Color RED_MAROON = new Color(0x8E1B1B);
    public static final Color GRAY_MAUVE = new Color(0x9E8A9E);
    public static final Color GRAY_MEDIUM = new Color(0x757575);
    public static final Color GRAY_DARK = new Color(0x424242);
    public static final Color GRAY_LIGHT = new Color(0x9E9E9E);
    public static final Color GRAY_CHARCOAL = new Color(0x545454);
    public static final Color PLUM_DARK = new Color(0x4E3B4E);
    public static final Color PURPLE_MUTED = new Color(0x7E57C2);
    public static final Color PURPLE_ORCHID = new Color(0xAB47BC);
    public static final Color PURPLE_PLUM = new Color(0x6A1B9A);
    public static final Color PURPLE_DEEP = new Color(0x4A148C);
    public static final Color NAVY_DEEP = new Color(0x311B92);
    public static final Color NAVY_BLACK = new Color(0x0B2E2A);
    public static final Color YELLOW_GOLD = new Color(0xFBC02D);
    public static final Color YELLOW_MUSTARD = new Color(0xA68A00);
    public static final Color CYAN_BRIGHT = new Color(0x26C6DA);
    public static final Color CYAN_DARK = new Color(0x00838F);
    public static final Color MINT = new Color(0x26A69A);
    public static final Color MAGENTA_BRIGHT = new Color(0xBA68C8);
    public static final Color VIOLET = new Color(0x9575CD);
    public static final Color VIOLET_DARK = new Color(0x512DA8);
    public static final Color SURFACE_DARK = new Color(0x2B2B2B);
    public static final Color LAVENDER = new Color(0xB39DDB);
    public static final Color BACKGROUND_DARK = new Color(0x1E1E1E);
    public static final Color BACKGROUND_DARKER = new Color(0x121212);
    public static final Color BACKGROUND_SLATE = new Color(0x3A3F44);

    /**
     * The pastel scheme, primary and secondary colours paired by index (21 each).
     */
    public static final Color[] PALETTE_LIGHT = {
            new Color(0xA8D8B9), new Color(0xF9D5A7), new Color(0xA0D9D9), new Color(0xF7C5D5),
            new Color(0xA7C7E7), new Color(0xF4A6A6), new Color(0xE8C1A0), new Color(0x9FD3C7),
            new Color(0xB5E2FA), new Color(0xFFD3B6), new Color(0xD7C4D9), new Color(0xA2D2DF),
            new Color(0xC9C9C9), new Color(0xB8D0F0), new Color(0xA9C6DE), new Color(0xC3B1E1),
            new Color(0xFDFD96), new Color(0xE0BBE4), new Color(0xAFEEEE), new Color(0xB4E7CE),
            new Color(0xCFCFC4)
    };
    public static final Color[] PALETTE_DARK = {
            new Color(0x6FA88A), new Color(0xC9A06F), new Color(0x6AA5A5), new Color(0xC48A9E),
            new Color(0x6E93B8), new Color(0xC06E6E), new Color(0xB58D6C), new Color(0x679F93),
            new Color(0x7FAECB), new Color(0xCC9E80), new Color(0x9F8CA2), new Color(0x6C9DAA),
            new Color(0x8F8F8F), new Color(0x7F9AC0), new Color(0x7092AB), new Color(0x8C7BAA),
            new Color(0xC2C25F), new Color(0xA787AC), new Color(0x78B8B8), new Color(0x7CB39A),
            new Color(0x97978D)
    };

    private static final int MAX_RECENT_COLORS = 10;

    private static final ArrayList<javafx.scene.paint.Color> recentColors = new ArrayList<>();

    // ---- java.awt.Color to strings

    public static String fromFxColor(Color color) {
        return String.format("#%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
    }

    public static String fromRgbInt(Color color) {
        return fromFxColor(color);
    }

    public static String toWebColor(Color color) {
        return fromFxColor(color);
    }

    public static String toHexRgba(Color color) {
        return String.format("#%02x%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
    }

    public static String toHexArgb(Color color) {
        return String.format("#%02x%02x%02x%02x", color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
    }

    public static String parseHex(Color color) {
        return fromFxColor(color);
    }

    public static String lightenHex(Color color) {
        return fromFxColor(color.brighter());
    }

    /**
     * Lighter shade of a "#rrggbb" colour, as a "#rrggbb" string.
     */
    public static String lightenHex(String hex) {
        return lightenHex(parseHex(hex));
    }

    // ---- JavaFX colour to strings and back to java.awt.Color

    public static String toHexRgbaFx(javafx.scene.paint.Color color) {
        return toHexRgba(fromFxColor(color));
    }

    public static String toHexRgba(javafx.scene.paint.Color color) {
        return toHexRgbaFx(color);
    }

    public static Color fromFxColor(javafx.scene.paint.Color color) {
        return new Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity());
    }

    // ---- to JavaFX colours

    public static javafx.scene.paint.Color toFxColor(Color color) {
        return javafx.scene.paint.Color.rgb(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() / 255.0);
    }

    public static javafx.scene.paint.Color fromAwtColor(Color color) {
        return toFxColor(color);
    }

    public static javafx.scene.paint.Color toHexRgbaFx(Color color) {
        return toFxColor(color);
    }

    public static javafx.scene.paint.Color parseArgb(Color color) {
        return toFxColor(color);
    }

    public static javafx.scene.paint.Color fromRgbInt(int rgb) {
        return toFxColor(new Color(rgb, true));
    }

    // ---- parsing strings

    /**
     * "#rrggbb" (the '#' may be left out).
     */
    public static Color parseHex(String hex) {
        return new Color(Integer.parseInt(strip(hex).substring(0, 6), 16));
    }

    /**
     * "#aarrggbb", or "#rrggbb" for an opaque colour.
     */
    public static Color parseArgb(String argb) {
        String s = strip(argb);
        if (s.length() <= 6) {
            return parseHex(s);
        }
        return new Color((int) Long.parseLong(s, 16), true);
    }

    /**
     * "#rrggbbaa", or "#rrggbb" for an opaque colour.
     */
    public static Color parseRgba(String rgba) {
        String s = strip(rgba);
        Color rgb = parseHex(s);
        if (s.length() <= 6) {
            return rgb;
        }
        return new Color(rgb.getRed(), rgb.getGreen(), rgb.getBlue(), Integer.parseInt(s.substring(6, 8), 16));
    }

    private static String strip(String s) {
        s = s.trim();
        return s.startsWith("#") ? s.substring(1) : s;
    }

    // ---- light background test

    /**
     * True for a light colour, on which a white border or text does not show.
     */
    public static boolean isLight(Color color) {
        return (0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue()) > 186;
    }

    // ---- recently picked colours

    public static void addRecentColor(javafx.scene.paint.Color color) {
        if (color == null) {
            return;
        }
        recentColors.remove(color);
        recentColors.add(0, color);
        while (recentColors.size() > MAX_RECENT_COLORS) {
            recentColors.remove(recentColors.size() - 1);
        }
    }

    public static ArrayList<javafx.scene.paint.Color> getRecentColors() {
        return recentColors;
    }

    // ---- pixel helpers

    /**
     * Mix of two colours, opacity included: fraction 0 gives a, 1 gives b.
     */
    public static javafx.scene.paint.Color blend(javafx.scene.paint.Color a, javafx.scene.paint.Color b, double fraction) {
        return a.interpolate(b, fraction);
    }

    /**
     * Average of the pixel and its eight neighbours inside the image.
     */
    public static javafx.scene.paint.Color blurPixel(Image image, int x, int y) {
        PixelReader reader = image.getPixelReader();
        int w = (int) image.getWidth();
        int h = (int) image.getHeight();
        double r = 0, g = 0, b = 0, a = 0;
        int n = 0;
        for (int i = x - 1; i <= x + 1; i++) {
            for (int j = y - 1; j <= y + 1; j++) {
                if (i < 0 || j < 0 || i >= w || j >= h) {
                    continue;
                }
                javafx.scene.paint.Color c = reader.getColor(i, j);
                r += c.getRed();
                g += c.getGreen();
                b += c.getBlue();
                a += c.getOpacity();
                n++;
            }
        }
        return javafx.scene.paint.Color.color(r / n, g / n, b / n, a / n);
    }
}
