package app.util;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * A changeable colour for animation frames: read from a JavaFX colour or from "#rrggbb" /
 * "#rrggbbaa", blended towards another colour or scaled lighter, written back as "#rrggbbaa".
 */
public class ColorHolder {

    private double red;
    private double green;
    private double blue;
    private double alpha;

    public ColorHolder(Color color) {
        set(color);
    }

    public ColorHolder(String hex) {
        set(Color.web(hex));
    }

    private void set(Color color) {
        red = color.getRed();
        green = color.getGreen();
        blue = color.getBlue();
        alpha = color.getOpacity();
    }

    private Color toColor() {
        return new Color(red, green, blue, alpha);
    }

    /**
     * Moves this colour the fraction of the way to the other one: 0 keeps it, 1 makes it the other.
     */
    public void blendTowards(ColorHolder other, double fraction) {
        set(toColor().interpolate(other.toColor(), fraction));
    }

    /**
     * Multiplies the red, green and blue parts by the factor, each capped at full strength.
     */
    public void scale(float factor) {
        red = Math.min(1.0, red * factor);
        green = Math.min(1.0, green * factor);
        blue = Math.min(1.0, blue * factor);
    }

    public Paint getPaint() {
        return toColor();
    }

    public String toHex() {
        return String.format("#%02x%02x%02x%02x", Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255), Math.round(alpha * 255));
    }
}
