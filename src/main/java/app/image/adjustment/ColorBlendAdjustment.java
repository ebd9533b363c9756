/*
 * Tints every pixel toward one chosen colour by a percentage while keeping each pixel's opacity.
 * The colour (kC) and strength (kP) are stored values; the panel's colour picker and slider update
 * them and then notify the listener, and apply reads them afresh on each call.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;
import app.util.Colors;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ColorBlendAdjustment extends ImageAdjustment
{
	public ColorBlendAdjustment(AdjustmentListener listener)
	{
		this.listener = listener;
		
		this.keyType = "IMAGE_ADJUSTMENT_COLOR_BLEND";
		
		setValue("kC", 1);
		setValue("kP", 50);
	}
	
	@Override
	public void apply(WritableImage tmp, Image output)
	{
		Image source = ImageUtils.copyImage(tmp);
		
		// kC holds a packed ARGB int, decoded with the alpha-aware java.awt.Color constructor.
		Color color = Colors.fromAwtColor(new java.awt.Color((int) getValue("kC"), true));
		// kP is a percentage turned into a 0..1 weight for Colors.blend; the default of 50 gives
		// 0.5.
		double level = ((int) getValue("kP")) / 100d;
		
		int width = (int) output.getWidth();
		int height = (int) output.getHeight();
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				Color pixel_color = source.getPixelReader().getColor(x, y);
				double opacity = pixel_color.getOpacity();
				Color blend_color = Colors.blend(color, pixel_color, level);
				// Only the blended RGB is written; alpha comes from the source pixel, so
				// transparent areas stay transparent.
				tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (blend_color.getRed() * 255), (int) (blend_color.getGreen() * 255), (int) (blend_color.getBlue() * 255), opacity));
			}
		}
	}

	@Override
	public VBox createPanel()
	{
		AdjustmentPanel panel = new AdjustmentPanel(1);
		
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentColorBlend.prefix"), true);
		panel.addColorPicker(2, ((int) getValue("kC")), (value) -> {
			setValue("kC", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		
		panel.addSlider(2, ((int) getValue("kP")), 1, 100, 1, (value) -> {
			setValue("kP", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		panel.addLabel(3, "%", true);
		
		return panel;
	}
}
