/*
 * Draws an image file as an extra layer onto the adjustment's target, either behind or in front of
 * what is already there. The settings live in the base class value map: kPo is the layer position
 * (0 behind, otherwise in front), kI the file path, kX and kY the offset in pixels, kPe the scale
 * as a percentage of the source size, and kT a java.awt.Image scaling hint. apply scales and
 * places the file image on a transparent canvas, then composes it with a copy of the target.
 * createPanel builds three rows of controls that write those same keys and ask the listener to
 * re-render.
 */
package app.image.adjustment;

import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class AdvancedImageLayerAdjustment extends ImageAdjustment {

    /**
     * The defaults are: behind, no image (so apply changes nothing), no offset, 100 % scale and
     * hint value 1.
     */
    public AdvancedImageLayerAdjustment(AdjustmentListener listener) {
        this.listener = listener;
        this.keyType = "IMAGE_ADJUSTMENT_IMAGE_ADVANCED_LAYER";

        setValue("kPo", 0);
        setValue("kI", "");
        setValue("kX", 0);
        setValue("kY", 0);
        setValue("kPe", 100);
        setValue("kT", 1);
    }

    @Override
    public void apply(WritableImage target, Image source) {
        int width = (int) source.getWidth();
        int height = (int) source.getHeight();

        int position = (int) getValue("kPo");
        String image = (String) getValue("kI");
        int dx = (int) getValue("kX");
        int dy = (int) getValue("kY");
        int percentage = (int) getValue("kPe");
        int algorithm = (int) getValue("kT");

        // The scale is relative to the source size, not to the file image. With a 128 x 128 source
        // and kPe 50, the layer is 64 x 64 and deltaScale is (128-64)/2 = 32, so the layer is
        // centred before kX and kY shift it. Math.max keeps each side at least 1 px, for example
        // when kPe is 0.
        double percentageConverted = (double) percentage / 100;

        double baseWidth = (double) width * percentageConverted;
        double baseHeight = (double) height * percentageConverted;

        int deltaWidth = Math.max(1, (int) baseWidth);
        int deltaHeight = Math.max(1, (int) baseHeight);

        int percentageWidth = deltaWidth;
        int percentageHeight = deltaHeight;

        int deltaScaleWidth = (width - deltaWidth) / 2;
        int deltaScaleHeight = (height - deltaHeight) / 2;

        // A null or blank path, or one naming no existing file, returns before drawing and leaves
        // target unchanged.
        if (image == null || image.isBlank()) {
            return;
        }

        File file = new File(image);

        if (!file.exists()) {
            return;
        }

        // Read the image file.
        Image destinationImage = new Image(file.toURI().toString(), 128, 128, true, true);
        // The file was loaded synchronously to fit inside 128 x 128, keeping its aspect ratio and
        // with smoothing on, before the scaling below.
        BufferedImage bufferedImage = SwingFXUtils.fromFXImage(destinationImage, null);
        // getScaledInstance stretches the image to exactly the percentage width and height, which
        // ignores the file's own ratio, and uses kT as its hint.
        java.awt.Image scaledAwtImage = bufferedImage.getScaledInstance(percentageWidth, percentageHeight, algorithm);

        // Create destination drawing to get images as writable (argb).
        BufferedImage targetImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        // Draw into transparent background.
        Graphics2D graphics2D = targetImage.createGraphics();
        graphics2D.setComposite(AlphaComposite.SrcOver);
        graphics2D.setColor(new Color(0, 0, 0, 0));
        graphics2D.fillRect(0, 0, width, height);
        // The image is drawn at the centring offset plus kX and kY. Any part that falls off the
        // width x height canvas is clipped.
        graphics2D.drawImage(scaledAwtImage, dx + deltaScaleWidth, dy + deltaScaleHeight, null);
        graphics2D.dispose();

        Image converted = SwingFXUtils.toFXImage(targetImage, null);
        // A copy is taken because target is overwritten with the composite at the end.
        Image currentTarget = ImageUtils.copyImage(target);

        // Both layers are drawn with the default source-over rule, so the lower layer shows
        // through the transparent pixels of the upper one.
        BufferedImage outputImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = outputImage.getGraphics();

        // Layer position: 0 draws the image behind the current target, otherwise in front of it.
        if (position == 0) {
            g.drawImage(SwingFXUtils.fromFXImage(converted, null), 0, 0, null);
            g.drawImage(SwingFXUtils.fromFXImage(currentTarget, null), 0, 0, null);
        } else {
            g.drawImage(SwingFXUtils.fromFXImage(currentTarget, null), 0, 0, null);
            g.drawImage(SwingFXUtils.fromFXImage(converted, null), 0, 0, null);
        }
        g.dispose();

        // Write into layer image.
        SwingFXUtils.toFXImage(outputImage, target);
    }

    @Override
    public VBox createPanel() {
        // Builds three rows: layer position and file, then X and Y offset, then scale percentage
        // and scaling hint. Each handler stores its key and asks for a re-render only when a
        // listener is set, since fromJson constructs adjustments with a null listener.
        AdjustmentPanel adjustmentPanel = new AdjustmentPanel(3);
        adjustmentPanel.addLabel(1, Messages.getMessage("ImageAdjustmentImageLayer.label_add_image"), true);

        ArrayList<ChoiceItem> availableChoices = new ArrayList<>();
        availableChoices.add(new ChoiceItem(0, Messages.getMessage("General.background")));
        availableChoices.add(new ChoiceItem(1, Messages.getMessage("General.foreground")));
        adjustmentPanel.addComboBox(2, ChoiceItem.class, getFillChoice((int) getValue("kPo")), availableChoices, (Object value) -> {
            setValue("kPo", ((ChoiceItem) value).getId());
            if (listener != null) {
                listener.onAdjustmentChanged();
            }
        });
        adjustmentPanel.addButton(3, (String) getValue("kI"), (Object value) -> {
            setValue("kI", value);
            if (listener != null) {
                listener.onAdjustmentChanged();
            }
        });

        // END PICK IMAGE ROW.
        adjustmentPanel.nextRow();
        // Create label before slider.
        adjustmentPanel.addLabel(1, Messages.getMessage("ImageAdjustmentOffset.prefix"), true);

        // Offsets run from -100 to 100 px. The Integer casts hold for the defaults and for small
        // whole numbers, which org.json parses back as Integer.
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

        // START TRANSFORM ROW.
        adjustmentPanel.nextRow();
        adjustmentPanel.addLabel(1, Messages.getMessage("ImageAdjustmentScale.prefix"), true);
        // Scale runs from 1 to 100 %, so a layer set through the panel is never larger than the
        // source.
        adjustmentPanel.addSlider(2, ((Integer) getValue("kPe")).intValue(), 1, 100, 1, (Object value) -> {
            setValue("kPe", value);
            if (listener != null) {
                listener.onAdjustmentChanged();
            }
        });
        adjustmentPanel.addLabel(2, "%    " + Messages.getMessage("TimerAction.label_using_timer_system"), true);

        ArrayList<ChoiceItem> algorithmChoices = new ArrayList<>();

        // The ids are the java.awt.Image SCALE_* constants, which apply passes unchanged to
        // getScaledInstance.
        algorithmChoices.add(new ChoiceItem(java.awt.Image.SCALE_DEFAULT, "Default method"));
        algorithmChoices.add(new ChoiceItem(java.awt.Image.SCALE_FAST, "Fast method"));
        algorithmChoices.add(new ChoiceItem(java.awt.Image.SCALE_SMOOTH, "Smooth method"));
        algorithmChoices.add(new ChoiceItem(java.awt.Image.SCALE_REPLICATE, "Replicate method"));
        algorithmChoices.add(new ChoiceItem(java.awt.Image.SCALE_AREA_AVERAGING, "Area Averaging method"));
        adjustmentPanel.addComboBox(3, ChoiceItem.class, getMethodChoice((Integer) getValue("kT")), algorithmChoices, (Object value) -> {
            setValue("kT", ((ChoiceItem) value).getId());
            if (listener != null) {
                listener.onAdjustmentChanged();
            }
        });
        return adjustmentPanel;
    }

    /**
     * Maps the stored kPo to a combo item. Any value other than 0 or 1 shows as background,
     * although apply draws every non-zero value in front.
     */
    private ChoiceItem getFillChoice(int value) {
        switch (value) {
            case 0:
                return new ChoiceItem(0, Messages.getMessage("General.background"));
            case 1:
                return new ChoiceItem(1, Messages.getMessage("General.foreground"));
        }
        return new ChoiceItem(0, Messages.getMessage("General.background"));
    }

    /**
     * Maps the stored kT to a combo item the same way. An unrecognised hint shows as the default
     * method, while apply still passes the stored value on.
     */
    private ChoiceItem getMethodChoice(int value) {
        if (java.awt.Image.SCALE_DEFAULT == value) {
            return new ChoiceItem(java.awt.Image.SCALE_DEFAULT, "Default method");
        }
        if (java.awt.Image.SCALE_FAST == value) {
            return new ChoiceItem(java.awt.Image.SCALE_FAST, "Fast method");
        }
        if (java.awt.Image.SCALE_SMOOTH == value) {
            return new ChoiceItem(java.awt.Image.SCALE_SMOOTH, "Smooth method");
        }
        if (java.awt.Image.SCALE_REPLICATE == value) {
            return new ChoiceItem(java.awt.Image.SCALE_REPLICATE, "Replicate method");
        }
        if (java.awt.Image.SCALE_AREA_AVERAGING == value) {
            return new ChoiceItem(java.awt.Image.SCALE_AREA_AVERAGING, "Area Averaging method");
        }
        return new ChoiceItem(java.awt.Image.SCALE_DEFAULT, "Default method");
    }
}
