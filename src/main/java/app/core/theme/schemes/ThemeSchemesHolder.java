package app.core.theme.schemes;

import app.core.theme.ThemeColors;

import java.awt.Color;

/**
 * Scheme colours for a theme id, as block renderers look them up.
 */
public class ThemeSchemesHolder {

    public static Color colorOf(int theme) {
        return ThemeColors.getColor(theme);
    }

    public static Color altColorOf(int theme) {
        return ThemeColors.getAltColor(theme);
    }
}
