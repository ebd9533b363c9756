package app.photoshop;

import app.core.model4.ChoiceItem;

import java.util.ArrayList;

/**
 * The layer blend modes of Photoshop, by id. A label with its spaces removed and upper-cased is
 * the name of the BlendMode constant in Photoshop's scripting model.
 */
public class BlendModeUtil {

    private static final String[] NAMES = {"Pass Through", "Normal", "Dissolve", "Darken", "Multiply", "Color Burn",
            "Linear Burn", "Darker Color", "Lighten", "Screen", "Color Dodge", "Linear Dodge", "Lighter Color", "Overlay",
            "Soft Light", "Hard Light", "Vivid Light", "Linear Light", "Pin Light", "Hard Mix", "Difference", "Exclusion",
            "Subtract", "Divide", "Hue", "Saturation", "Color Blend", "Luminosity"};

    public static ArrayList<ChoiceItem> allModes() {
        ArrayList<ChoiceItem> modes = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            modes.add(new ChoiceItem(i + 1, NAMES[i]));
        }
        return modes;
    }

    public static ChoiceItem byIndex(int id) {
        return ChoiceItem.findById(id, allModes());
    }
}
