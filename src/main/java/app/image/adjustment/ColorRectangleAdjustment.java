/*
 * Fills a rectangle of the image with one picked colour and rewrites every other pixel from a
 * snapshot, keeping that pixel's own opacity. The rectangle's offset, size and colour are
 * adjustment values. The option panel edits these values, and each of its controls notifies the
 * listener, if one is set.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;
import app.util.Colors;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ColorRectangleAdjustment extends ImageAdjustment {
	
	/**
	 * The default rectangle starts at 59,59 and is 10 by 10; kC holds a packed ARGB int.
	 */
	public ColorRectangleAdjustment(AdjustmentListener listener) {
		this.listener = listener;
		this.keyType = "IMAGE_ADJUSTMENT_COLOR_RECTANGLE";

		setValue("kX", 59);
		setValue("kY", 59);
		setValue("kW", 10);
		setValue("kH", 10);
		setValue("kC", 1);
	}
	
	@Override
	public void apply(WritableImage image, Image original) {
		// Reads come from this copy of the current result rather than from image, which the loop
		// overwrites.
		Image before = ImageUtils.toWritableImage(image);

		// The loop size comes from original, so image is expected to be at least this large.
		int w = (int)original.getWidth();
		int h = (int)original.getHeight();
		
		int colour = (int)getValue("kC");
		// The second argument makes awt read the top byte of kC as alpha.
		java.awt.Color awtColor = new java.awt.Color(colour, true);
		Color fxColor = Colors.fromAwtColor(awtColor);
		
		int aX = (Integer)getValue("kX");
		int aY = (Integer)getValue("kY");
		int aW = (Integer)getValue("kW");
		int aH = (Integer)getValue("kH");
		
		for(int i = 0; i < w; i++) {
            for(int j = 0; j < h; j++) {
            	 Color color = before.getPixelReader().getColor(i, j);
            	 
            	 double opacity = color.getOpacity();
            	 
            	 // Lower bounds are exclusive and upper bounds inclusive. With the defaults,
            	 // columns 60 to 69 and rows 60 to 69 are filled, which is 10 by 10. A width or
            	 // height of 0 fills nothing.
            	 if(i > aX && i <= aX + aW && j > aY && j <= aY + aH) {
            		 // Painted fully opaque, so the picked colour's alpha is not used here.
            		 image.getPixelWriter().setColor(i, j, (Color.rgb( (int)(fxColor.getRed() * 255), (int)(fxColor.getGreen() * 255), (int)(fxColor.getBlue() * 255), 1.0)));
                 }
            	 else {
            		 // Pixels outside the rectangle are rebuilt from the snapshot with their own
            		 // opacity.
            		 image.getPixelWriter().setColor(i, j, (Color.rgb( (int)(color.getRed() * 255), (int)(color.getGreen() * 255), (int)(color.getBlue() * 255), opacity)));
                 }
            }
		}
	}
	
	@Override
	public VBox createPanel()  {

		AdjustmentPanel optionPanel = new AdjustmentPanel(1);
		optionPanel.addLabel(1, Messages.getMessage("ImageAdjustmentRectangleColor.prefix_color"), true);
		optionPanel.addColorPicker(2, (Integer)getValue("kC"), (value) -> { 
			setValue("kC", value);
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		optionPanel.addLabel(2, Messages.getMessage("ImageAdjustmentRectangleColor.prefix_offset"), true);
		// Every slider spans 0 to 128 in steps of 1 and writes straight into its key before
		// notifying the listener.
		optionPanel.addSlider(2, (Integer)getValue("kX"), 0, 128, 1, (value) -> { 
			setValue("kX", value);
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		optionPanel.addSlider(2, (Integer)getValue("kY"), 0, 128, 1, (value) -> { 
			setValue("kY", value);
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		
		optionPanel.addLabel(2, Messages.getMessage("ImageAdjustmentRectangleColor.prefix_size"), true);
		optionPanel.addSlider(2, (Integer)getValue("kW"), 0, 128, 1, (value) -> { 
			setValue("kW", value);
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		optionPanel.addSlider(3, (Integer)getValue("kH"), 0, 128, 1, (value) -> { 
			setValue("kH", value);
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		
		return optionPanel;
		
	}

}
