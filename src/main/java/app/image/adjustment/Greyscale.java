/*
 * Turns each pixel grey through JavaFX Color.grayscale, which keeps the pixel's opacity, and
 * offers a panel with only a description and no settings.
 */
package app.image.adjustment;

import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public class Greyscale extends ImageAdjustment {

    public Greyscale(AdjustmentListener listener) {
        super();
        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_GREYSCALE";
    }

    @Override
    public void apply(WritableImage target, Image image) {
        // Pixels are read from this image obtained from target and the grey values are written to
        // target at the same coordinates; loop bounds come from image, so target must be at least
        // that size.
        Image copy = ImageUtils.toWritableImage(target);

        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) {
                javafx.scene.paint.Color p = copy.getPixelReader().getColor(i, j);
                target.getPixelWriter().setColor(i, j, p.grayscale());
            }
        }
    }

    @Override
    public javafx.scene.layout.VBox createPanel() {
        List<ChoiceItem> items = new ArrayList<>();
        for (int i=1; i<10; i++) {
            items.add(new ChoiceItem(i, i+""));
        }

        // The panel holds a single label; this adjustment stores no keys for it to edit.
        AdjustmentPanel panel = new AdjustmentPanel(1);
        panel.addLabel(5, Messages.getMessage("ImageAdjustmentGreyscale.action_description"),true);
        return panel;
    }
}
