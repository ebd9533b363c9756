/*
 * Base of all image adjustments: each one keeps its settings in a string-keyed map, renders them
 * with apply and builds its own editor with createPanel. toJson writes the map plus a KEY_TYPE tag
 * naming the subclass. fromJson reads that tag, constructs the matching subclass with its
 * constructor defaults and a null listener, then overlays the stored values. Callers who need
 * change notices attach a listener afterwards with setListener.
 */
package app.image.adjustment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public abstract class ImageAdjustment {
    private int order = -1;
    private String displayName = "Unknown adjustment";

    /**
     * Written as KEY_TYPE. Each subclass sets its own tag in its constructor, and fromJson
     * switches on it.
     */
    protected String keyType = "IMAGE_ADJUSTMENT_BASE";

    /**
     * Holds whatever callers stored, or after loadJson whatever org.json parsed (Integer, String
     * and so on), so subclasses cast values when they read them.
     */
    private HashMap<String, Object> values = new HashMap<>();
    protected AdjustmentListener listener;

    public void setListener(AdjustmentListener listener) {
        this.listener = listener;
    }

    public abstract void apply(WritableImage writableImage, Image sourceImage);

    public abstract VBox createPanel();

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    /**
     * KEY_TYPE is put first, so any KEY_TYPE entry in values (which loadJson copies in) overwrites
     * it. For an adjustment built by fromJson, both hold the same string.
     */
    public JSONObject toJson() {
        JSONObject jsonAdjustment = new JSONObject();
        jsonAdjustment.put("KEY_TYPE", keyType);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            jsonAdjustment.put(entry.getKey(), entry.getValue());
        }
        return jsonAdjustment;
    }

    /**
     * Copies every top-level key into values, replacing matching defaults and keeping any default
     * the JSON lacks. KEY_TYPE is copied as well. Malformed text makes the JSONObject constructor
     * throw a JSONException.
     */
    public void loadJson(String rawObject) {
        JSONObject jsonObject = new JSONObject(rawObject);
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            values.put(key, value);
        }
    }

    public static ImageAdjustment fromJson(JSONObject jsonObject) {
        ImageAdjustment ret = null;
        // optString returns an empty string when KEY_TYPE is absent, which matches no case, so a
        // missing or unknown tag makes this method return null.
        String type = jsonObject.optString("KEY_TYPE");

        switch (type) {
            case "IMAGE_ADJUSTMENT_HUE_SHIFT":
                ret = new HueShift(null);
                break;
            case "IMAGE_ADJUSTMENT_BLUR":
                ret = new ImageBlurAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_DROP_SHADOW":
                ret = new DropShadow2(null);
                break;
            case "IMAGE_ADJUSTMENT_GREYSCALE":
                ret = new Greyscale(null);
                break;
            case "IMAGE_ADJUSTMENT_COLOR_RECTANGLE":
                ret = new ColorRectangleAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_STROKE":
                ret = new StrokeAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_IMAGE_LAYER":
                ret = new ImageLayer(null);
                break;
            case "IMAGE_ADJUSTMENT_IMAGE_ADVANCED_LAYER":
                ret = new AdvancedImageLayerAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_OFFSET":
                ret = new OffsetAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_SCALE":
                ret = new ImageAdjustmentScale(null);
                break;
            case "IMAGE_ADJUSTMENT_CLIP_CIRCLE":
                ret = new ClipCircleAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_GLOW":
                ret = new Glow(null);
                break;
            case "IMAGE_ADJUSTMENT_COLOR_OVERLAY":
                ret = new ColorOverlayAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_GRADIENT_OVERLAY":
                ret = new GradientOverlay(null);
                break;
            case "IMAGE_ADJUSTMENT_TEXT_LAYER":
                ret = new TextLayerAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_CLIP_RECTANGLE":
                ret = new RectangleClipAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_COLOR_CIRCLE":
                ret = new ColorCircleAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_REPLACE_COLOR":
                ret = new ReplaceColorAdjustment(null);
                break;
            case "IMAGE_ADJUSTMENT_COLOR_REPLACE_WITH_GRADIENT":
                ret = new ImageAdjustmentReplaceColor(null);
                break;
            case "IMAGE_ADJUSTMENT_COLOR_BLEND":
                ret = new ColorBlendAdjustment(null);
                break;

        }
        if (ret != null) {
            // The object is serialised and reparsed because loadJson takes text.
            ret.loadJson(jsonObject.toString());
        }
        return ret;
    }
}
