package app.image.adjustment;

import app.frames.Messages;
import app.util.Colors;
import app.util.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Glow adjustment: tints partly transparent pixels near fully opaque ones, fading with distance.
 */
public class Glow extends ImageAdjustment {

    public Glow(AdjustmentListener listener) {
        super();
        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_GLOW";
        setValue("kC", 1);
        setValue("kD", 1);
        setValue("kS", 0);
    }

    @Override
    public void apply(WritableImage target, Image image) {
        // Reads from a snapshot so that glow written into target does not count as opaque for
        // later pixels.
        Image copy = ImageUtils.toWritableImage(target);

        Color color = Colors.fromAwtColor(new java.awt.Color((int)getValue("kC"), true));
        int distance = (int)getValue("kD");

        // calculate max squared distance from glow
        distance += 4;
        int distanceSquared = distance*distance;

        // Softness 0 keeps full strength; the slider maximum of 50 gives 1 - 50*0.02 = 0, so no
        // glow.
        double knockOut = 1.0d-((int)getValue("kS")*0.02); // softness fade factor
        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        for (int i=0;i<width;i++) {
            for (int j=0; j<height; j++) {
                javafx.scene.paint.Color p = copy.getPixelReader().getColor(i, j);


                // Fully opaque pixels are copied unchanged; only pixels with some transparency can
                // glow.
                if (p.getOpacity() < 1.0d) {
                    // check pixel in copy for nearest(point1) pixel opacity of 1.0d
                    int nearHypotSquared = nearestOpaqueDistance(copy, i, j, distance);
                    // A negative result means no opaque pixel was found within range, so the pixel
                    // is kept as it is.
                    if (nearHypotSquared < 0) {
                        target.getPixelWriter().setColor(i, j, copy.getPixelReader().getColor(i, j));
                        continue;
                    }

                    // glow strength falls off with distance to the nearest opaque pixel
                    double knockKoutDist = 1.0d-Math.sqrt(nearHypotSquared)/Math.sqrt(distanceSquared);

                    knockKoutDist*=knockOut;
                    // fully transparent pixel: use the glow colour directly
                    if (p.getOpacity() < 0.0005) {
                        target.getPixelWriter().setColor(i, j, javafx.scene.paint.Color.rgb(
                                (int)(color.getRed()*255d),
                                (int)(color.getGreen()*255d),
                                (int)(color.getBlue()*255d),
                                knockKoutDist
                        ));
                    } else {
                        // blend with original pixel to add as glow around the contents of image
                        javafx.scene.paint.Color blended = Colors.blend(p, color, knockKoutDist*p.getOpacity());
                        target.getPixelWriter().setColor(i, j, javafx.scene.paint.Color.rgb(
                                (int)(blended.getRed()*255d),
                                (int)(blended.getGreen()*255d),
                                (int)(blended.getBlue()*255d),
                                1.0d
                        ));
                    }
                } else {
                    target.getPixelWriter().setColor(i, j, copy.getPixelReader().getColor(i, j));
                }
            }
        }
    }

    /**
     * Searches the surrounding distance in a square range for a pixel with nearly 100% opacity.
     *
     * @param check        image to search
     * @param x            start point (point1)
     * @param y            start point (point1)
     * @param distance     distance to point1 (square range)
     *
     * @return squared distance to the nearest opaque pixel or -1000000 if not found
     */
    private int nearestOpaqueDistance(Image check, int x, int y, int distance) {
        // The sentinel's absolute value is larger than any squared distance, so the first hit
        // inside the range always replaces it.
        int hypot = -1000000;
        int distSquared = distance*distance;
        for (int i=-distance; i<distance+1; i++) {
            for (int j=-distance; j<distance+1; j++) {
                // The bounds follow the image's own width and height.
                if ( x+i < 0 || x+i >= check.getWidth()) {
                    continue;
                }

                if ( y+j < 0 || y+j >= check.getHeight()) {
                    continue;
                }

                double opacity = check.getPixelReader().getColor(x+i, y+j).getOpacity();
                // Only pixels of almost full opacity count as the edge of the content.
                if (opacity > 0.9994) {
                    int tempHypot = Math.abs(y-(y+j))*Math.abs(y-(y+j));
                    tempHypot+=    Math.abs(x-(x+i))*Math.abs(x-(x+i));
                    // Square corners lie outside the circle, so hits beyond the radius are
                    // dropped.
                    if (Math.abs(hypot) > tempHypot && distSquared >= tempHypot) { // nearest hypot && within distance
                        hypot = tempHypot;
                    }
                }
            }
        }
        return hypot;
    }

    @Override
    public javafx.scene.layout.VBox createPanel() {

        AdjustmentPanel panel = new AdjustmentPanel(2);
        panel.addLabel(1, Messages.getMessage("ImageAdjustmentGlow.prefix_color"),true);
        panel.addColorPicker(2, (int)getValue("kC"), (value) -> {
            setValue("kC", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        panel.addLabel(2, Messages.getMessage("ImageAdjustmentGlow.prefix_size"),true);
        panel.addSlider(2, (int)getValue("kD"), 1, 50, 1, (value) -> {
            setValue("kD", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        panel.addLabel(2, Messages.getMessage("ImageAdjustmentDropShadow.prefix_softness"),true);
        panel.addSlider(3, (int)getValue("kS"), 0, 50, 1, (value) -> {
            setValue("kS", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        return panel;
    }
}
