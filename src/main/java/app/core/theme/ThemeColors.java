package app.core.theme;

import java.awt.Color;

/**
 * Colours of the active colour scheme by index: the primary (main, background) colour and the
 * secondary (alt, accent) colour paired with it. Each read follows ThemeSchemes.activeScheme, so a
 * scheme change applies to the next call.
 */
public class ThemeColors {

    public static Color getColor(int index) {
        return ThemeSchemes.activeScheme.getPrimaryColor(index);
    }

    public static Color getAltColor(int index) {
        return ThemeSchemes.activeScheme.getSecondaryColor(index);
    }

    public static Color color(int index) { return getColor(index); }
    public static Color colorAt(int index) { return getColor(index); }
    public static Color primaryColor(int index) { return getColor(index); }
    public static Color getPrimary(int index) { return getColor(index); }
    public static Color getPrimaryColor(int index) { return getColor(index); }
    public static Color baseColor(int index) { return getColor(index); }
    public static Color getBaseColor(int index) { return getColor(index); }
    public static Color getThemeColor(int index) { return getColor(index); }
    public static Color getBackgroundColor(int index) { return getColor(index); }
    public static Color getStartColor(int index) { return getColor(index); }
    public static Color getBorderColor(int index) { return getColor(index); }

    public static Color altColor(int index) { return getAltColor(index); }
    public static Color altColorAt(int index) { return getAltColor(index); }
    public static Color secondaryColor(int index) { return getAltColor(index); }
    public static Color getSecondary(int index) { return getAltColor(index); }
    public static Color getSecondaryColor(int index) { return getAltColor(index); }
    public static Color accentColor(int index) { return getAltColor(index); }
    public static Color getThemeAltColor(int index) { return getAltColor(index); }
    public static Color getListColor(int index) { return getAltColor(index); }
    public static Color getEndColor(int index) { return getAltColor(index); }
    public static Color getFillColor(int index) { return getAltColor(index); }
}
