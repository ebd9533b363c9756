/*
 * Draws a coloured drop shadow behind the non-transparent parts of an image, using keyed settings:
 * kC is the colour as an ARGB int, kD the distance, kS the softness and kO the corner. apply runs
 * three passes over the pixels. First it stamps the shadow colour at an offset, using each source
 * pixel's opacity. Next it blurs and fades that stamp into a second buffer, shifted again by the
 * same offset. Last it blends the source over the shadow into target. createPanel builds controls
 * that write those keys and notify the listener so the image can be recomputed.
 */
package app.image.adjustment;

import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.Colors;
import app.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public class DropShadow2 extends ImageAdjustment {

    /**
     * Seeds every key that apply and createPanel read, so getValue finds a number for each one
     * before any control has been touched.
     */
    public DropShadow2(AdjustmentListener listener) {
        super();
        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_DROP_SHADOW";
        setValue("kC", 1);
        setValue("kD", 1);
        setValue("kS", 1);
        setValue("kO", 3); // location

    }

    @Override
    public void apply(WritableImage target, Image image) {
        // All source pixels are read from this image obtained from target, not from image; target
        // itself is only written in the last pass.
        Image copy = ImageUtils.toWritableImage(target);

        int distance = (int)getValue("kD"); // shadow offset in pixels
        int softness = (int)getValue("kS"); // shadow opacity falloff
        // The boolean true makes java.awt.Color read the int's top byte as alpha, but only this
        // colour's red, green and blue are used below; shadow opacity comes from the source pixels
        // instead.
        javafx.scene.paint.Color color = Colors.fromAwtColor(new java.awt.Color((int)getValue("kC"), true));
        int location = (int)getValue("kO"); // 1 top left, 2 top right, 3 bottom right, 4 bottom left

        // Any kO outside 1 to 4 leaves both offsets at zero, so the shadow sits directly under the
        // image. Example: distance 5 at bottom right gives dx = dy = 5.
        int dx=0;
        int dy=0;
        switch(location) {
            // bottom right
            case 3:
                dx = distance;
                dy = distance;
                break;
            // bottom left
            case 4:
                dx = -distance;
                dy = distance;
                break;
            // top left
            case 1:
                dx = -distance;
                dy = -distance;
                break;
            // top right
            case 2:
                dx = distance;
                dy = -distance;
                break;
        }


        // Loop bounds come from image, so target, and the image read from it, must be at least
        // this large.
        int width  = (int) image.getWidth();
        int height = (int) image.getHeight();

        WritableImage baseShadow = new WritableImage(width, height);

        // render fill color with opacity of target
        for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) {
                // shift pixel by distance
                if ((i+dx < 0) || (i+dx > width-1) || (j+dy) < 0 || (j+dy) > height-1) {
                    continue;
                }

                javafx.scene.paint.Color p = copy.getPixelReader().getColor(i,j);
                double opacity = p.getOpacity();
                // Stamps the shadow colour at the shifted spot with the source pixel's opacity, so
                // transparent pixels cast nothing and opaque ones cast a solid shadow; untouched
                // pixels of the new buffer stay transparent.
                baseShadow.getPixelWriter().setColor(i + dx, j + dy, javafx.scene.paint.Color.rgb(
                        (int)(color.getRed()*255d),
                        (int)(color.getGreen()*255d),
                        (int)(color.getBlue()*255d),
                        opacity));
            }
        }

        // blur base shadow, fade it by softness and store in shadow
        WritableImage shadow = new WritableImage(width, height);
        // Softness 1 keeps full opacity and each step removes 0.04, so the slider maximum of 25
        // leaves 1 - 24*0.04 = 0.04; higher softness means a fainter shadow.
        double opacityMultiplier = 1d-(((softness-1)*0.04));
        for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) {
                // Uses the same destination bounds test as the first pass. The blurred pixel read
                // at (i, j) is written dx, dy further on, so the final shadow lies twice the
                // distance from its source pixel: 10 pixels for distance 5.
                if ((i+dx < 0) || (i+dx > width-1) || (j+dy) < 0 || (j+dy) > height-1) {
                    continue;
                }

                //rgb blur with surrounding pixels
                javafx.scene.paint.Color p = Colors.blurPixel(baseShadow, i, j);
                shadow.getPixelWriter().setColor(i + dx, j + dy, javafx.scene.paint.Color.rgb(
                        (int)(p.getRed()*255d),
                        (int)(p.getGreen()*255d),
                        (int)(p.getBlue()*255d),
                        p.getOpacity() * opacityMultiplier
                ));
            }
        }

        // blend result with target to create result (shadow should appear "behind/under" target)
        for (int i=0; i<width;i++) {
            for (int j=0; j<height; j++) {
                // Source and shadow are read at the same coordinates, because the shadow buffers
                // already hold the offset.
                javafx.scene.paint.Color p = copy.getPixelReader().getColor(i, j);
                javafx.scene.paint.Color s = shadow.getPixelReader().getColor(i, j);


                // blend shadow "under" the target image/shape
                javafx.scene.paint.Color r = Colors.blend(p, s, p.getOpacity());
                // The summed opacity is capped at 1.0 because Color.rgb rejects opacity above 1;
                // an opaque source stays opaque and a fully transparent one takes the shadow's
                // opacity.
                target.getPixelWriter().setColor(i, j, javafx.scene.paint.Color.rgb(
                        (int)(r.getRed()*255d),
                        (int)(r.getGreen()*255d),
                        (int)(r.getBlue()*255d),
                        Math.min(p.getOpacity()+s.getOpacity(), 1.0d)
                ));
            }
        }
    }

    @Override
    public javafx.scene.layout.VBox createPanel() {

        // Two rows of controls: colour and location first, then, after nextRow, the distance and
        // softness sliders; every callback stores its key and tells the listener so apply can run
        // again.
        AdjustmentPanel panel = new AdjustmentPanel(2);
        panel.addLabel(1, Messages.getMessage("ImageAdjustmentDropShadow.prefix_color"),true);
        panel.addColorPicker(2, (int)getValue("kC"), (value) -> {
            setValue("kC", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        panel.addLabel(2, Messages.getMessage("ImageAdjustmentDropShadow.prefix_location"),true);
        ArrayList<ChoiceItem> items = new ArrayList<>();
        // Ids match the kO codes that apply understands, listed starting with bottom right, the
        // default.
        items.add(new ChoiceItem(3, Messages.getMessage("General.bottom_right")));
        items.add(new ChoiceItem(4, Messages.getMessage("General.bottom_left")));
        items.add(new ChoiceItem(1, Messages.getMessage("General.top_left")));
        items.add(new ChoiceItem(2, Messages.getMessage("General.top_right")));
        panel.addComboBox(3, ChoiceItem.class, locationChoice( (int) getValue("kO") ), items,  (value)->{
            setValue("kO", ((ChoiceItem)value).getId());
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });


        panel.nextRow();
        panel.addLabel(1, Messages.getMessage("ImageAdjustmentDropShadow.prefix_distance"),true);
        // Distance runs from 1 to 20 in steps of 1.
        panel.addSlider(2, (int)getValue("kD"), 1, 20, 1, (value) -> {
            setValue("kD", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        panel.addLabel(2, Messages.getMessage("ImageAdjustmentDropShadow.prefix_softness"),true);
        // Softness is limited to 1 to 25, which keeps opacityMultiplier between 1.0 and 0.04.
        panel.addSlider(3, (int)getValue("kS"), 1, 25, 1, (value) -> {
            setValue("kS", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });



        return panel;
    }

    /**
     * Picks the item to preselect from the stored kO code; any code outside 1 to 4 shows the
     * bottom-right label.
     */
    private ChoiceItem locationChoice(int location) {
        switch(location) {
            case 1: return new ChoiceItem(0, Messages.getMessage("General.top_left"));
            case 2: return new ChoiceItem(0, Messages.getMessage("General.top_right"));
            case 3: return new ChoiceItem(0, Messages.getMessage("General.bottom_right"));
            case 4: return new ChoiceItem(0, Messages.getMessage("General.bottom_left"));
        }
        return new ChoiceItem(0, Messages.getMessage("General.bottom_right"));
    }
}
