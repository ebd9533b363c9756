/*
 * Shifts the whole target image by kX and kY pixels. apply snapshots the target, clears it to
 * transparent, then writes each snapshot pixel at its shifted position. Pixels moved past an edge
 * are lost, and the uncovered strip stays transparent. createPanel offers both offsets as
 * -100..100 spinners on one row.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class OffsetAdjustment extends ImageAdjustment {

    public OffsetAdjustment(AdjustmentListener listener) {
        this.listener = listener;
        this.keyType = "IMAGE_ADJUSTMENT_OFFSET";

        setValue("kX", 0);
        setValue("kY", 0);
    }

    @Override
    public void apply(WritableImage target, Image source) {
        // The snapshot is needed because reading and writing target directly would pick up pixels
        // that were already moved.
        Image original = ImageUtils.copyImage(target);

        // The loop bounds come from source, so target must be at least that size.
        int width = (int) source.getWidth();
        int height = (int) source.getHeight();

        int dx = (int) getValue("kX");
        int dy = (int) getValue("kY");

        // First clear the whole image with transparent color.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                target.getPixelWriter().setColor(x, y, Color.rgb(0, 0, 0, 0));
            }
        }

        // Draw image with offset.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                Color originalColor = original.getPixelReader().getColor(x, y);

                double a = originalColor.getOpacity();

                int nX = x + dx;
                int nY = y + dy;

                // Writes are bounded to the image's width and height, e.g. dx=10 on a 128 px
                // image moves x=120 to 130, which is skipped.
                boolean canFill = nX >= 0 && nX < width && nY >= 0 && nY < height;

                if (canFill) {
                    // The colour channels are rebuilt as 0..255 ints by truncation, and opacity is
                    // kept as it is.
                    target.getPixelWriter().setColor(nX, nY, Color.rgb((int) (originalColor.getRed() * 255.0), (int) (originalColor.getGreen() * 255.0), (int) (originalColor.getBlue() * 255.0), a));
                }
            }
        }
    }

    @Override
    public VBox createPanel() {
        AdjustmentPanel adjustmentPanel = new AdjustmentPanel(1);

        adjustmentPanel.addLabel(1, Messages.getMessage("ImageAdjustmentOffset.prefix"), true);
        // Each spinner stores its offset and, when a listener is set, asks for a re-render.
        adjustmentPanel.addSlider(2, ((Integer) getValue("kX")).intValue(), -100, 100, 1, (Object value) -> {
            setValue("kX", value);
            if (listener != null) {
                listener.onAdjustmentChanged();
            }
        });
        adjustmentPanel.addSlider(3, ((Integer) getValue("kY")).intValue(), -100, 100, 1, (Object value) -> {
            setValue("kY", value);
            if (listener != null) {
                listener.onAdjustmentChanged();
            }
        });

        return adjustmentPanel;
    }
}
