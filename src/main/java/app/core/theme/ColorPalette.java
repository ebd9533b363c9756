/*
 * Holds two parallel colour arrays read by the same integer index, plus per-key overrides that
 * take precedence over the indexed colour. The many short getters are aliases that read
 * primaryColors or secondaryColors directly, so an index past an array's end throws
 * ArrayIndexOutOfBoundsException. The ...For lookups check the override map first and fall back to
 * the default index when the key is absent or maps to null.
 */
package app.core.theme;

import java.awt.Color;
import java.util.HashMap;

public class ColorPalette {

  private Color[] primaryColors;
  private Color[] secondaryColors;


  private HashMap<String, Color> primaryOverrides = new HashMap<>();
  private HashMap<String, Color> secondaryOverrides = new HashMap<>();

  public ColorPalette(Color[] primaryColors, Color[] secondaryColors) {
    this.primaryColors = primaryColors;
    this.secondaryColors = secondaryColors;
  }

  public Color getPrimaryColor(int colorIndex) {
    return primaryColors[colorIndex];
  }

  public Color getSecondaryColor(int colorIndex) {
    return  secondaryColors[colorIndex];
  }

  public Color getColor(int colorIndex) { return getPrimaryColor(colorIndex); }
  public Color getMainColor(int colorIndex) { return getPrimaryColor(colorIndex); }
  public Color getPrimary(int colorIndex) { return getPrimaryColor(colorIndex); }
  public Color getLightColor(int colorIndex) { return getPrimaryColor(colorIndex); }
  public Color colorAt(int colorIndex) { return getPrimaryColor(colorIndex); }
  public Color getAltColor(int colorIndex) { return getSecondaryColor(colorIndex); }
  public Color getSecondary(int colorIndex) { return getSecondaryColor(colorIndex); }
  public Color getDarkColor(int colorIndex) { return getSecondaryColor(colorIndex); }
  public Color altColorAt(int colorIndex) { return getSecondaryColor(colorIndex); }

  public Color getPrimaryColorFor(String identifier, int defaultIndex) {
    return primaryOverrides.get(identifier) != null ? primaryOverrides.get(identifier) : getPrimaryColor(defaultIndex);
  }

  public Color getSecondaryColorFor(String identifier, int defaultIndex) {
    return secondaryOverrides.get(identifier) != null ? secondaryOverrides.get(identifier) : getSecondaryColor(defaultIndex);
  }


  /**
   * Both maps are written together, so an overridden key has an entry on each side. Passing null
   * for one side makes that side fall back to its default index.
   */
  public void setOverride(String key, Color primary, Color secondary) {
    primaryOverrides.put(key, primary);
    secondaryOverrides.put(key, secondary);
  }
}
