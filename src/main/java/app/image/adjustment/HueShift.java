/*
 * Rotates the hue of every pixel by kD degrees and keeps its opacity. apply first rebuilds the
 * shared 3x3 matrix from the angle, then multiplies each pixel's red, green and blue by it, so
 * updateMatrix must run before rotateColor. createPanel offers a 0 to 360 degree slider for kD.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;
import app.util.ThreadUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public class HueShift extends ImageAdjustment {

    // color rotation
    private double[][] matrix;

    public HueShift(AdjustmentListener listener) {
        super();
        // Allocated once and overwritten in place by updateMatrix on each apply.
        matrix = new double[3][3];
        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_HUE_SHIFT";
        setValue("kD", 0);
    }

    @Override
    public void apply(WritableImage target, Image image) {
        Image copy = ImageUtils.toWritableImage(target);

        int width = (int) image.getWidth();
        int height = (int) image.getHeight();

        updateMatrix((int)getValue("kD"));
        for (int i=0; i<width; i++) {
            for (int j=0; j<height; j++) {
                javafx.scene.paint.Color p = copy.getPixelReader().getColor(i, j);
                double opacity = p.getOpacity();

                double[] c = rotateColor((int)(p.getRed()*255d),(int)(p.getGreen()*255d),(int)(p.getBlue()*255d));
                target.getPixelWriter().setColor(i, j, javafx.scene.paint.Color.rgb((int)c[0], (int)c[1], (int)c[2], opacity));
            }
        }
    }

    /**
     * Builds a rotation about the grey axis (1,1,1); each row sums to 1, so greys stay grey. At 0
     * degrees it is the identity. At 120 degrees the rows become (0,0,1), (1,0,0) and (0,1,0), so
     * pure red (255,0,0) turns into (0,255,0).
     */
    private void updateMatrix(int degrees) {
        double cos = Math.cos(Math.toRadians(degrees));
        double sin = Math.sin(Math.toRadians(degrees));
        double b = 1.0d/3.0d;
        matrix[0][0] =  cos + (1-cos)/3.0;
        matrix[0][1] =  1/3.0 * (1.0 - cos) - Math.sqrt(b) * sin;
        matrix[0][2] =  1/3.0 * (1.0 - cos) + Math.sqrt(b) * sin;
        matrix[1][0] =  1/3.0 * (1.0 - cos) + Math.sqrt(b) * sin;
        matrix[1][1] =  cos + 1/3.0 * (1.0 - cos);
        matrix[1][2] =  1/3.0 * (1.0 - cos) - Math.sqrt(b) * sin;
        matrix[2][0] =  1/3.0 * (1.0 - cos) - Math.sqrt(b) * sin;
        matrix[2][1] =  1/3.0 * (1.0 - cos) + Math.sqrt(b) * sin;
        matrix[2][2] =  cos + 1/3.0 * (1.0 - cos);
    }


    /**
     * Entries can be negative (at 60 degrees one entry is about -0.333), so each channel goes
     * through ThreadUtils.clamp with bounds 0 and 255 before Color.rgb, which rejects values
     * outside that range; the int casts in apply truncate the fractions.
     */
    private double[] rotateColor(int r, int g, int b) {
        double[] result = new double[3];
        result[0] = r*matrix[0][0] + g*matrix[0][1] + b*matrix[0][2];
        result[0] = ThreadUtils.clamp(0.0,result[0],255.0);
        result[1] = r*matrix[1][0] + g*matrix[1][1] + b*matrix[1][2];
        result[1] = ThreadUtils.clamp(0.0,result[1],255.0);
        result[2] = r*matrix[2][0] + g*matrix[2][1] + b*matrix[2][2];
        result[2] = ThreadUtils.clamp(0.0,result[2],255.0);

        return result;
    }

    @Override
    public javafx.scene.layout.VBox createPanel() {

        AdjustmentPanel panel = new AdjustmentPanel(1);
        panel.addLabel(1, Messages.getMessage("ImageAdjustmentHueShift.prefix"),true);
        panel.addSlider(2, (int)getValue("kD"), 0, 360, 1, (value) -> {
            setValue("kD", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });
        panel.addLabel(3, Messages.getMessage("ImageAdjustmentHueShift.postfix_degrees"),true);
        return panel;
    }
}
