/*
 * Defines the selectable ColorPalette schemes as static fields and picks one through applyScheme,
 * using the numeric id stored in Pref. applyScheme updates activeScheme, current and active
 * together. Scheme ids run from 1001 to 1007, and schemeIdFromName and schemeNameFromId convert
 * between ids and display names. A separate layout style number, 0 to 4, chooses both a ChoiceItem
 * label and a RowRendererBase implementation through parallel switches. The static colour helpers
 * delegate to app.core.theme.ThemeColors rather than reading the schemes here.
 */
package app.core.theme;

import app.core.actions.ui.render.ActionNodeRenderer;
import app.core.actions.ui.render.ActionRowRenderer;
import app.core.actions.ui.render.BlockRenderer;
import app.core.actions.ui.render.BlockRowRenderer;
import app.core.actions.ui.render.BlockViewFactory;
import app.core.actions.ui.render.RowRendererBase;
import app.core.model4.ChoiceItem;
import app.core.utilities.Pref;

import java.awt.Color;
import java.util.ArrayList;

import static app.util.Colors.*;

public class ThemeSchemes {


    /**
     * Twenty primary and twenty secondary colours. Index i on one side pairs with index i on the
     * other.
     */
    public static ColorPalette multiColoredScheme = new ColorPalette(
            new Color[]{
                    GREEN_LIME, ORANGE_AMBER, TEAL_SOFT, PINK_ROSE, BLUE_ROYAL, RED_ROSE, ORANGE_CLAY,
                    TEAL_DARK, BLUE_SKY_BRIGHT, ORANGE_BRIGHT, GRAY_MAUVE, BLUE_TEAL, GRAY_MEDIUM,
                    BLUE_AZURE, BLUE_CERULEAN, PURPLE_MUTED, YELLOW_GOLD, PURPLE_ORCHID, CYAN_BRIGHT,
                    MINT
            },
            new Color[]{
                    GREEN_DEEP, ORANGE_BURNT, TEAL_DEEP, PINK_WINE, BLUE_NAVY, RED_MAROON, ORANGE_RUST,
                    TEAL_DARKER, BLUE_DEEP_SEA, ORANGE_DARK, PLUM_DARK, TEAL_OCEAN, GREEN_DARKEST,
                    GRAY_DARK, BLUE_SLATE, NAVY_DEEP, YELLOW_MUSTARD, PURPLE_PLUM, CYAN_DARK, NAVY_BLACK
            }
    );



    /**
     * Index 0 has its own colour and indices 1 to 20 all repeat one colour, giving 21 entries per
     * side. The grey, purple and green schemes share this shape; in grey the secondary index 0
     * also repeats.
     */
    public static ColorPalette blueScheme = new ColorPalette(
            new Color[]{
                    BLUE_STEEL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL,
                    BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL,
                    BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL, BLUE_ROYAL
            },
            new Color[]{
                    BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY,
                    BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY,
                    BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY, BLUE_NAVY
            }
    );
    public static ColorPalette greyScheme = new ColorPalette(
            new Color[]{
                    GRAY_LIGHT, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL,
                    GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL,
                    GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL, GRAY_CHARCOAL
            },
            new Color[]{
                    SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK,
                    SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK,
                    SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK, SURFACE_DARK
            }
    );
    public static ColorPalette purpleScheme = new ColorPalette(
            new Color[]{
                    VIOLET, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT,
                    MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT,
                    MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT, MAGENTA_BRIGHT
            },
            new Color[]{
                    VIOLET_DARK, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP,
                    PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP,
                    PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP, PURPLE_DEEP
            }
    );

    public static ColorPalette greenScheme = new ColorPalette(
            new Color[]{
                    GREEN_LIGHT, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST,
                    GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST,
                    GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST, GREEN_FOREST
            },
            new Color[]{
                    GREEN_DARK, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE,
                    GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE,
                    GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE, GREEN_OLIVE
            }
    );


    /**
     * Only fifteen entries per side, so an index of 15 or more throws while this scheme is read,
     * although the multi-coloured scheme accepts up to 19.
     */
    public static ColorPalette devModeScheme = new ColorPalette(
            new Color[]{
                    BLUE_ROYAL, ORANGE_AMBER, TEAL_SOFT, PINK_ROSE, GREEN_LIME, RED_ROSE, ORANGE_CLAY,
                    PURPLE_ORCHID, Color.decode("#1DA1F2"), ORANGE_BRIGHT,
                    Color.decode("#6441A4"),
                    BLUE_TEAL, GRAY_MEDIUM, BLUE_AZURE, BLUE_CERULEAN
            },
            new Color[]{
                    BLUE_NAVY, ORANGE_BURNT, TEAL_DEEP, PINK_WINE, GREEN_DEEP, RED_MAROON, ORANGE_RUST,
                    PURPLE_PLUM, Color.decode("#657786"), ORANGE_DARK,
                    Color.decode("#46395c"),
                    TEAL_OCEAN, GREEN_DARKEST, GRAY_DARK, BLUE_SLATE
            }
    );

    static {
        // This runs after devModeScheme is built because static initializers execute in textual
        // order. COMMENT_ACTION gets the same colour on both sides for the ...For lookups.
        devModeScheme.setOverride("COMMENT_ACTION", Color.decode("#388f0d"), Color.decode("#388f0d"));
    }


    /**
     * Its length comes from the PALETTE_LIGHT and PALETTE_DARK arrays, not from this file.
     */
    public static ColorPalette pastelScheme = new ColorPalette(PALETTE_LIGHT, PALETTE_DARK);

    /**
     * Starts as the multi-coloured scheme, matching applyScheme's default branch, until
     * applyScheme runs.
     */
    public static ColorPalette activeScheme = multiColoredScheme;

    /**
     * The active scheme under the names callers read it by; applyScheme keeps them in step.
     */
    public static ColorPalette current = activeScheme;
    public static ColorPalette active = activeScheme;

    /**
     * Empty subclasses that make ThemeColors and CategoryIcons reachable as nested names of
     * ThemeSchemes.
     */
    public static class ThemeColors extends app.core.theme.ThemeColors {
    }

    public static class CategoryIcons extends app.core.theme.CategoryIcons {
    }

    /**
     * Every alias below forwards to one of these two methods.
     */
    public static Color getColor(int index) { return app.core.theme.ThemeColors.getColor(index); }
    public static Color getAltColor(int index) { return app.core.theme.ThemeColors.getAltColor(index); }
    public static Color getPrimaryColor(int index) { return getColor(index); }
    public static Color getMainColor(int index) { return getColor(index); }
    public static Color getLightColor(int index) { return getColor(index); }
    public static Color getLinkColor(int index) { return getColor(index); }
    public static Color colorAt(int index) { return getColor(index); }
    public static Color color(int index) { return getColor(index); }
    public static Color primaryColor(int index) { return getColor(index); }
    public static Color getSecondaryColor(int index) { return getAltColor(index); }
    public static Color getDarkColor(int index) { return getAltColor(index); }
    public static Color getLinkAltColor(int index) { return getAltColor(index); }
    public static Color altColorAt(int index) { return getAltColor(index); }
    public static Color altColor(int index) { return getAltColor(index); }
    public static Color accentColor(int index) { return getAltColor(index); }

    /**
     * Any stored id outside 1001 to 1007 falls back to multiColoredScheme. For example, a stored
     * 1003 sets all three fields to blueScheme. Nothing here watches the preference, so this must
     * be called again after it changes.
     */
    public static void applyScheme() {
        switch (Pref.getInstance().getColorScheme()) {
            case 1001: {
                activeScheme = multiColoredScheme;
                break;
            }
            case 1002: {
                activeScheme = greyScheme;
                break;
            }
            case 1003: {
                activeScheme = blueScheme;
                break;
            }
            case 1004: {
                activeScheme = purpleScheme;
                break;
            }
            case 1005: {
                activeScheme = greenScheme;
                break;
            }
            case 1006: {
                activeScheme = pastelScheme;
                break;
            }
            case 1007: {
                activeScheme = devModeScheme;
                break;
            }
            default: {
                activeScheme = multiColoredScheme;
                break;
            }
        }
        // current and active only copy the reference, so without reassigning them here they would
        // keep pointing at the previous scheme.
        current = activeScheme;
        active = activeScheme;

    }

    /**
     * Case-insensitive. Any unmatched name, including "Multi-Colored", returns 1001, and a null
     * name throws NullPointerException.
     */
    public static int schemeIdFromName(String schemeName) {
        if(schemeName.equalsIgnoreCase("Grey")) {
            return 1002;
        }
        if(schemeName.equalsIgnoreCase("Blue")) {
            return 1003;
        }
        if(schemeName.equalsIgnoreCase("Purple")) {
            return 1004;
        }
        if(schemeName.equalsIgnoreCase("Green")) {
            return 1005;
        }
        if(schemeName.equalsIgnoreCase("Pastels")) {
            return 1006;
        }
        if(schemeName.equalsIgnoreCase("DevMode")) {
            return 1007;
        }
        return 1001;
    }

    /**
     * Each name returned for 1001 to 1007 maps back to the same id through schemeIdFromName. Any
     * other id gets a fixed placeholder, which maps back to 1001.
     */
    public static String schemeNameFromId(int id) {
        switch (id) {
            case 1001: {
                return "Multi-Colored";
            }
            case 1002: {
                return "Grey";
            }
            case 1003: {
                return "Blue";
            }
            case 1004: {
                return "Purple";
            }
            case 1005: {
                return "Green";
            }
            case 1006: {
                return "Pastels";
            }
            case 1007: {
                return "DevMode";
            }
            default: {
                return "Unknow scheme";
            }
        }
    }

    /**
     * Returns six names that include no DevMode entry, even though schemeIdFromName accepts
     * "DevMode".
     */
    public static ArrayList<String> getSchemeNames() {

        ArrayList<String> names = new ArrayList<>();

        names.add("Multi-Colored");
        names.add("Blue");
        names.add("Green");
        names.add("Grey");
        names.add("Pastels");
        names.add("Purple");

        return names;

    }

    /**
     * Any value outside 1 to 4 becomes style 0, "Classic", which matches createRenderer's default
     * branch.
     */
    public static ChoiceItem getLayoutStyle(int layoutStyle) {
        switch (layoutStyle) {
            case 1 : {
                return new ChoiceItem(1, "Classic New");
            }
            case 2:  {
                return new ChoiceItem(2, "Plugs Light");
            }
            case 3:  {
                return new ChoiceItem(3, "Plugs Dark");
            }
            case 4:  {
                return new ChoiceItem(4, "Dark Elegant");
            }
            default: return new ChoiceItem(0, "Classic");
        }
    }

    /**
     * A new renderer is built on each call, and style 0 or any unknown value gets
     * ActionNodeRenderer. This switch and getLayoutStyle must stay aligned so each label matches
     * its renderer.
     */
    public static RowRendererBase createRenderer(int style) {
        switch (style) {
            case 1 : {
                return  new ActionRowRenderer();
            }
            case 2:  {
                return new BlockViewFactory();
            }
            case 3:  {
                return new BlockRenderer();
            }
            case 4:  {
                return new BlockRowRenderer();
            }
            default: return new ActionNodeRenderer();
        }
    }

    /**
     * Lists the same five pairs as getLayoutStyle in id order, so a list position equals its style
     * id.
     */
    public static ArrayList<ChoiceItem> getLayoutStyles() {
        ArrayList<ChoiceItem> layouts = new ArrayList<>();
        layouts.add(new ChoiceItem(0, "Classic"));
        layouts.add(new ChoiceItem(1, "Classic New"));
        layouts.add(new ChoiceItem(2, "Plugs Light"));
        layouts.add(new ChoiceItem(3, "Plugs Dark"));
        layouts.add(new ChoiceItem(4, "Dark Elegant"));

        return  layouts;
    }
}
