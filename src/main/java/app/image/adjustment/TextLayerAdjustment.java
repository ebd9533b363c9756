/*
 * Draws a line of text onto an image using the chosen font, size, colour, offset and rotation.
 * apply copies the image into an ARGB AWT buffer, draws the text over it and converts the result
 * back into the same WritableImage. The font comes from FontRegistry's file under
 * /resources/fonts/, or Roboto when none is found or loading fails. createPanel builds controls
 * for every stored value, and each control updates its value and notifies the listener.
 */
package app.image.adjustment;

import app.core.fonts.FontInfo;
import app.core.fonts.FontRegistry;
import app.frames.Messages;
import app.util.ImageUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class TextLayerAdjustment extends ImageAdjustment{

    public TextLayerAdjustment(AdjustmentListener listener){

        this.listener = listener;
        keyType = "IMAGE_ADJUSTMENT_TEXT_LAYER";
        setValue("kT","Sample text");
        setValue("kX",0);
        setValue("kY",0);
        setValue("kR",0);
        // The colour is stored as a packed RGB int.
        setValue("kC",Color.WHITE.getRGB());
        setValue("kFF","");
        setValue("kFS", 12);

    }

    @Override
    public void apply(WritableImage image, javafx.scene.image.Image output) {

        // The AWT buffer takes output's size, and the template is drawn at its top-left corner.
        int width = (int)output.getWidth();
        int height = (int)output.getHeight();

        String text = (String)getValue("kT");
        int offset_x = (int)getValue("kX");
        int offset_y = (int)getValue("kY");
        int textRot = (int)getValue("kR");
        String fontFamily = (String)getValue("kFF");
        int fontSize = (int)getValue("kFS");
        // The one-argument AWT constructor ignores the alpha byte, so the text is always opaque.
        Color textColor = new Color((int)getValue("kC"));
        Font awtFont = null;

        FontInfo f = FontRegistry.findFont(fontFamily);
        // Both failure paths fall back to Roboto at the requested size, so awtFont is non-null by
        // the time it is drawn.
        if(f != null){

            try {

                awtFont = Font.createFont(Font.TRUETYPE_FONT, TextLayerAdjustment.class.getResourceAsStream("/resources/fonts/" + f.getFile()));
                awtFont = awtFont.deriveFont(Font.PLAIN, fontSize);

            }catch(IOException | FontFormatException ex){

                //Failed to load font...
                awtFont = new Font("Roboto",Font.PLAIN, fontSize);

            }

        }else{

            awtFont = new Font("Roboto",Font.PLAIN, fontSize);

        }

        Image template = ImageUtils.copyImage(image);
        BufferedImage offscreenImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = offscreenImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The template is painted first so the text lands on top of the existing pixels rather
        // than on a transparent background.
        g2d.drawImage(SwingFXUtils.fromFXImage(template, null), 0, 0, null);

        // A fresh rotation by textRot degrees about (64, 64) becomes the graphics transform, so
        // the drawString below is rotated with it.
        if(textRot != 0){

            AffineTransform old = g2d.getTransform();
            AffineTransform newTransform = new AffineTransform();
            newTransform.rotate(Math.toRadians(textRot), 64.0, 64.0);
            g2d.setTransform(newTransform);

        }

        // The width comes from awtFont's metrics, so centring is correct even though setFont is
        // called afterwards.
        FontMetrics metrics = g2d.getFontMetrics(awtFont);
        int textWidth = metrics.stringWidth(text);
        g2d.setColor(textColor);
        g2d.setFont(awtFont);
        // The text is centred horizontally on x = 64 + kX, with its baseline at y = 64 + kY. For
        // text 40 px wide and kX = 10, drawing starts at 10 + 64 − 20 = 54.
        g2d.drawString(text, offset_x + (64 - textWidth / 2), 64 + offset_y);
        g2d.dispose();
        // The result is written back into image, replacing its previous pixels.
        SwingFXUtils.toFXImage(offscreenImage, image);

    }

    @Override
    public VBox createPanel() {

        AdjustmentPanel panel = new AdjustmentPanel(3);
        panel.addLabel(1,Messages.getMessage("Global.text"),true);
        panel.addTextField(3,(String)getValue("kT"),p -> {

            setValue("kT",(String)p);
            if(listener != null){

                listener.onAdjustmentChanged();

            }

        });
        panel.nextRow();
        panel.addLabel(1, Messages.getMessage("Global.font"),true);
        // The font list comes from FontRegistry, the same source apply uses to resolve the family.
        panel.addComboBox(2,String.class,(String)getValue("kFF"),FontRegistry.listFontNames(),p -> {

            setValue("kFF",(String)p);
            if(listener != null){

                listener.onAdjustmentChanged();

            }

        });
        // The size slider runs from 4 to 100 and feeds "kFS" directly.
        panel.addSlider(2,(int)getValue("kFS"),4,100,1,i -> {

            setValue("kFS",(Integer)i);
            if(listener != null){

                listener.onAdjustmentChanged();

            }

        });
        panel.addColorPicker(3,(int)getValue("kC"),v -> {

            setValue("kC", (Integer)v);
            if(listener != null){

                listener.onAdjustmentChanged();

            }

        });

        panel.nextRow();
        panel.addLabel(1,Messages.getMessage("IconEdit.option_offset"),true);
        // The X and Y offsets each range from -100 to 100 and shift the text's centre and baseline
        // in apply.
        panel.addSlider(2, (Integer)getValue("kX"), -100, 100, 1, x -> {
            setValue("kX", x);
            if(listener != null){
                listener.onAdjustmentChanged();
            }
        });
        panel.addSlider(2, (Integer)getValue("kY"), -100, 100, 1, y -> {
            setValue("kY", y);
            if(listener != null){
                listener.onAdjustmentChanged();
            }
        });
        panel.addLabel(2, Messages.getMessage("OnNewTwitchBitsEvent.and"), false);
        // Feeds "kR", which apply reads as degrees; a value of 0 skips the rotation entirely.
        panel.addSlider(2, (Integer)getValue("kR"), -180, 1800, 1, z -> {
            setValue("kR", z);
            if(listener != null){
                listener.onAdjustmentChanged();
            }
        });
        panel.addLabel(3,"\ufffd",true);
        return panel;

    }

}
