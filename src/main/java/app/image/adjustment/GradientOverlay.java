/*
 * Replaces the colour of every pixel with a two-colour gradient while keeping each pixel's
 * original opacity, so the gradient shows only where the image already has content. kC and kC2
 * hold the two ARGB colours, and kT the direction: 1 vertical, 2 horizontal, 3 diagonal.
 * createPanel edits the same keys and notifies the listener after each change.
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

public class GradientOverlay extends ImageAdjustment {

    public GradientOverlay(AdjustmentListener listener) {
        super();
        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_GRADIENT_OVERLAY";
        setValue("kC", 1); // color1
        setValue("kC2", 1); // color2
        setValue("kT", 1); // type
    }

    @Override
    public void apply(WritableImage target, Image image) {
        Image copy = ImageUtils.toWritableImage(target);

        // overlay a two-colour gradient across the target image, keeping the target's opacity
        int color1 = (int)getValue("kC");
        javafx.scene.paint.Color c1 = Colors.fromAwtColor(new java.awt.Color(color1, true));
        int color2 = (int)getValue("kC2");
        javafx.scene.paint.Color c2 = Colors.fromAwtColor(new java.awt.Color(color2, true));

        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        // kT is read once, outside the loops; any value other than 1, 2 or 3 leaves the factor at
        // 0.5 for every pixel, giving one uniform mix of the two colours.
        int type = (int)getValue("kT");
        for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) {

                double coff = 0.5d;
                switch(type) {
                    case 1:
                        // The factor runs from 0 at the top row to (height-1)/height at the
                        // bottom, never reaching 1; with height 100, row 50 gives 0.5.
                        coff = j/(double)height;
                        break;
                    case 2:
                        coff = i/(double)width;
                        break;
                    case 3:
                        // Diagonal averages both ratios, so the top-left corner gets 0 and pixel
                        // (50, 25) of a 100 by 100 image gets (0.5 + 0.25) * 0.5 = 0.375.
                        coff = ((i/(double)width) + (j/(double)height))*0.5d;
                        break;
                }

                javafx.scene.paint.Color p = Colors.blend(c1, c2, coff);


                javafx.scene.paint.Color p2 = copy.getPixelReader().getColor(i, j);


                // Only the gradient's red, green and blue are kept; the alpha of both chosen
                // colours is dropped in favour of the source pixel's opacity, so transparent areas
                // stay transparent.
                target.getPixelWriter().setColor(i, j, javafx.scene.paint.Color.rgb(
                        (int)(p.getRed()*255d),
                        (int)(p.getGreen()*255d),
                        (int)(p.getBlue()*255d),
                        p2.getOpacity()
                ));
            }
        }
    }

    @Override
    public javafx.scene.layout.VBox createPanel() {

        AdjustmentPanel panel = new AdjustmentPanel(1);
        panel.addLabel(1, Messages.getMessage("ImageAdjustmentGradientOverlay.gradient_overlay_prefix"),true);

        // type
        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(1, Messages.getMessage("General.vertical")));
        items.add(new ChoiceItem(2, Messages.getMessage("General.horizontal")));
        items.add(new ChoiceItem(3, Messages.getMessage("General.diagonal")));
        // typeChoice preselects the item for the stored kT, and the chosen item's id is written
        // straight back as kT.
        panel.addComboBox(2, ChoiceItem.class, typeChoice( (int) getValue("kT") ), items,  (value)->{
            setValue("kT", ((ChoiceItem)value).getId());
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        // color
        panel.addColorPicker(2, (int)getValue("kC"), (value) -> {
            setValue("kC", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        // transition color
        panel.addColorPicker(3, (int)getValue("kC2"), (value) -> {
            setValue("kC2", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        return panel;
    }

    /**
     * Any stored value outside 1 to 3 preselects the vertical item.
     */
    private ChoiceItem typeChoice(int type) {
        switch(type) {
            case 1: return new ChoiceItem(1, Messages.getMessage("General.vertical"));
            case 2: return new ChoiceItem(2, Messages.getMessage("General.horizontal"));
            case 3: return new ChoiceItem(3, Messages.getMessage("General.diagonal"));
        }
        return new ChoiceItem(1, Messages.getMessage("General.vertical"));
    }
}
