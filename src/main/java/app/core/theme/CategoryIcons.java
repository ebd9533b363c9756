package app.core.theme;

import java.awt.Color;

/**
 * Colour of an action category (its icon and settings page) by the category's colour index in
 * the active scheme.
 */
public class CategoryIcons {

    public static Color getColor(int index) {
        return ThemeColors.getColor(index);
    }

    public static Color getCategoryColor(int index) {
        return getColor(index);
    }

    public static Color getHexColor(int index) {
        return getColor(index);
    }
}
