/*
 * Lazy singleton owning one ThemePalette, created by the instance initializer and then filled with
 * named hex colour codes. Callers read the palette through getPalette or dump it as text.
 */
package app.core.theme;

public class ThemeManager {



  private static ThemeManager instance = null;

  private ThemePalette palette;

  {
    palette = new ThemePalette(1, "Default");
  }

  private ThemeManager() {
  }

  public static ThemeManager getInstance() {
    if (instance == null) {
      synchronized (ThemeManager.class) {
        if (instance == null) {
          instance = new ThemeManager();
        }
      }
      // Defaults are applied outside the synchronized block, on a call that found no instance on
      // entry. Later calls return the already filled palette without touching it.
      if (instance != null) {
        instance.applyDefaults();
      }
    }

    return instance;
  }

  /**
   * setColor replaces any existing value, so each key ends up with exactly the code listed here.
   */
  private void applyDefaults() {
    palette.setColor("appBgColor", "#1e1e1e");
    palette.setColor("appStageBgColor", "#000000");
    palette.setColor("workspaceBgColor", "#444444");
    palette.setColor("workspaceBgColorDisabled", "#2f2f2f");
    palette.setColor("workspaceBgColorDisabledHighlight", "#373737");
    palette.setColor("workspaceButton", "#666666");
    palette.setColor("accentColor", "#708090");
    palette.setColor("panelBg", "#313131");
    palette.setColor("panelBgDarker", "#252525");

    palette.setColor("panelTitleColor", "#b7d1eb");
    palette.setColor("panelControlColor", "#444444");
    palette.setColor("actionColor", "#2278d5");
    palette.setColor("actionColorHighlight", "#3582d5");
    palette.setColor("defaultText", "#ffffff");
    palette.setColor("defaultTextDarkened", "#c0c0c0");
  }

  public String getPaletteDescription() {
    return palette.describe();
  }

  public ThemePalette getPalette() {
    return palette;
  }
}
