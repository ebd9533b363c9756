/*
 * Composites an external picture file, named by the kI path, with the image: the picture goes
 * behind it when kP is 0 and on top for any other kP. apply loads the file scaled to fit 128 by
 * 128, draws both into an ARGB AWT canvas at the top-left corner and writes the result into
 * target. With a blank or missing path it returns and leaves target as it is. createPanel edits kP
 * through a combo box and kI through a button.
 */
package app.image.adjustment;

import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.ImageUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

public class ImageLayer extends ImageAdjustment {

    public ImageLayer(AdjustmentListener listener) {
        super();
        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_IMAGE_LAYER";
        setValue("kP", 0); // position
        setValue("kI",""); // image
    }

    @Override
    public void apply(WritableImage target, Image image) {

        int width = (int) image.getWidth();
        int height = (int) image.getHeight();
        int position = (int)getValue("kP");

        // kI is cast to String, so it must hold a string; apply returns before touching target
        // whenever no usable path is set.
        String adjustImg = (String) getValue("kI");
        if (adjustImg == null || adjustImg.isBlank()) {
            return;
        }

        File file = new File(adjustImg);
        if (!file.exists()) {
            return;
        }
        // The picture is scaled to fit within 128 by 128, keeping its aspect ratio and smoothing,
        // and drawn at that size, so it covers at most the top-left 128 by 128 area.
        Image imgExt = new Image(file.toURI().toString(), 128.0,128.0,true,true);
        Image copy = ImageUtils.toWritableImage(target);

        // TYPE_INT_ARGB keeps transparency, so whatever is drawn first shows through the
        // transparent areas of what is drawn over it.
        BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics g = canvas.getGraphics();
        // Drawing order decides the stacking: position 0 puts the external picture underneath, and
        // any other value puts it on top.
        if (position == 0) {
            g.drawImage(SwingFXUtils.fromFXImage(imgExt, null), 0, 0, null);
            g.drawImage(SwingFXUtils.fromFXImage(copy, null), 0, 0, null);
        } else {
            g.drawImage(SwingFXUtils.fromFXImage(copy, null), 0, 0, null);
            g.drawImage(SwingFXUtils.fromFXImage(imgExt, null), 0, 0, null);
        }

        g.dispose();
        // Passes the composed canvas to SwingFXUtils.toFXImage with target as the destination
        // image.
        SwingFXUtils.toFXImage(canvas, target);
    }

    @Override
    public javafx.scene.layout.VBox createPanel() {

        AdjustmentPanel panel = new AdjustmentPanel(1);
        panel.addLabel(1, Messages.getMessage("ImageAdjustmentImageLayer.label_add_image"),true);

        ArrayList<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(0, Messages.getMessage("General.background")));
        items.add(new ChoiceItem(1, Messages.getMessage("General.foreground")));
        // Ids 0 and 1 match the kP values that apply tests; sourceChoice maps any stored value
        // other than 1 to the background item.
        panel.addComboBox(2, ChoiceItem.class, sourceChoice( (int) getValue("kP") ), items,  (value)->{
            setValue("kP", ((ChoiceItem)value).getId());
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });

        // The button shows the current path and stores whatever value it reports as the new kI.
        panel.addButton(3, (String)getValue("kI"), (value)->{
            setValue("kI", value);
            if (listener!=null) {
                listener.onAdjustmentChanged();
            }
        });
        return panel;
    }

    private ChoiceItem sourceChoice(int choice) {
        switch(choice) {
            case 1: return new ChoiceItem(1, Messages.getMessage("General.foreground"));
        }
        return new ChoiceItem(0, Messages.getMessage("General.background"));
    }
}
