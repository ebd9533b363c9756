/*
 * Makes a rectangle of the image fully transparent and rewrites all other pixels from a snapshot
 * with their own opacity. The rectangle's offset and size are adjustment values. The panel's
 * sliders edit those values and notify the listener, if one is set.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class RectangleClipAdjustment extends ImageAdjustment {
	
	/**
	 * The default rectangle starts at 59,59 and is 10 by 10.
	 */
	public RectangleClipAdjustment(AdjustmentListener listener) {
		this.listener = listener;
		this.keyType = "IMAGE_ADJUSTMENT_CLIP_RECTANGLE";

		setValue("kX", 59);
		setValue("kY", 59);
		setValue("kW", 10);
		setValue("kH", 10);
	}
	
	@Override
	public void apply(WritableImage image, Image original) {
		// Pixels are read from this copy of the current result while the loop writes into image.
		Image before = ImageUtils.toWritableImage(image);

		int w = (int)original.getWidth();
		int h = (int)original.getHeight();
		
		int aX = (Integer)getValue("kX");
		int aY = (Integer)getValue("kY");
		int aW = (Integer)getValue("kW");
		int aH = (Integer)getValue("kH");
		
		for(int i = 0; i < w; i++) {
            for(int j = 0; j < h; j++) {
            	 Color color = before.getPixelReader().getColor(i, j);
            	 
            	 double opacity = color.getOpacity();
            	 
            	 // Lower bounds are exclusive and upper bounds inclusive, so the defaults clear
            	 // columns and rows 60 to 69. A width or height of 0 clears nothing.
            	 if(i > aX && i <= aX + aW && j > aY && j <= aY + aH) {
            		// Only alpha changes inside the rectangle; the RGB is still written, just
            		// invisible.
            		opacity = 0.0;
                 }
            	 
            	 image.getPixelWriter().setColor(i, j, (Color.rgb( (int)(color.getRed() * 255), (int)(color.getGreen() * 255), (int)(color.getBlue() * 255), opacity)));
            }
		}
		
	}
	
	@Override
	public VBox createPanel()  {

		AdjustmentPanel optionPanel = new AdjustmentPanel(1);
		optionPanel.addLabel(1, Messages.getMessage("ImageAdjustmentRectangleClip.prefix_offset"), true);
		// Sliders span 0 to 128 in steps of 1, and each one stores its value and then notifies the
		// listener.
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
		
		optionPanel.addLabel(2, Messages.getMessage("ImageAdjustmentRectangleClip.prefix_size"), true);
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
