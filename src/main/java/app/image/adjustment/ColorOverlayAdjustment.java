/*
 * Replaces the colour of every pixel with one chosen colour while keeping each pixel's opacity, so
 * the image's shape is filled flat. The colour is stored under kC; the constructor sets it, and
 * the panel's colour picker changes it and then notifies the listener.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;
import app.util.Colors;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ColorOverlayAdjustment extends ImageAdjustment
{
	public ColorOverlayAdjustment(AdjustmentListener listener)
	{
		this.listener = listener;
		
		this.keyType = "IMAGE_ADJUSTMENT_COLOR_OVERLAY";
		
		setValue("kC", 1);
	}
	
	@Override
	public void apply(WritableImage tmp, Image output)
	{
		Image source = ImageUtils.copyImage(tmp);
		
		Color color = Colors.fromAwtColor(new java.awt.Color((int) getValue("kC"), true));
		
		int width = (int) output.getWidth();
		int height = (int) output.getHeight();
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				Color pixel_color = source.getPixelReader().getColor(x, y);
				double opacity = pixel_color.getOpacity();
				// The chosen colour's own alpha is dropped; opacity comes from the source pixel,
				// so transparent pixels stay invisible.
				tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (color.getRed() * 255), (int) (color.getGreen() * 255), (int) (color.getBlue() * 255), opacity));
			}
		}
	}

	@Override
	public VBox createPanel()
	{
		AdjustmentPanel panel = new AdjustmentPanel(1);
		
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentColorOverlay.color_overlay_prefix"), true);
		panel.addColorPicker(3, ((int) getValue("kC")), (value) -> {
			setValue("kC", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		
		return panel;
	}
}
