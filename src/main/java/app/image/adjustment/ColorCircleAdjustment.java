/*
 * Paints a filled circle of one colour centred at (kX, kY) with radius kR; with kM set to 2 it
 * fills everything outside the circle instead. apply reads each pixel from a copy of the image,
 * picks the colours for inside and outside, and writes the result into the WritableImage in place.
 * A one-pixel ring past the radius blends the two colours. The panel's picker, sliders and combo
 * box store each new value and then notify the listener.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.core.model4.ChoiceItem;
import app.util.ImageUtils;
import app.util.Colors;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ColorCircleAdjustment extends ImageAdjustment
{
	public ColorCircleAdjustment(AdjustmentListener listener)
	{
		this.listener = listener;
		
		this.keyType = "IMAGE_ADJUSTMENT_COLOR_CIRCLE";
		
		setValue("kX", 64);
		setValue("kY", 64);
		setValue("kR",  10);
		setValue("kC",  1);
		setValue("kM",          1);
	}
	
	@Override
	public void apply(WritableImage tmp, Image output)
	{
		Image source = ImageUtils.copyImage(tmp);
		
		int width = (int) output.getWidth();
		int height = (int) output.getHeight();
		
		// kC is a packed ARGB int; only its RGB parts reach the output, since every write supplies
		// its own alpha.
		Color color = Colors.fromAwtColor(new java.awt.Color((int) getValue("kC"), true));
		
		int offset_x = ((int) getValue("kX"));
		int offset_y = ((int) getValue("kY"));
		
		int method = ((int) getValue("kM"));
		int radius = ((int) getValue("kR"));
		
		int radius_sq = radius * radius;
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				Color pixel_color = source.getPixelReader().getColor(x, y);
				double opacity = pixel_color.getOpacity();
				
				// start fills the circle, end the area outside of it
				Color start = color;
				Color end = pixel_color;
				
				// Inverse swaps the roles, so the pixel keeps its colour inside the circle and the
				// chosen colour fills the outside.
				if (method == 2)
				{
					start = pixel_color;
					end = color;
				}
				
				float dx = (offset_x - x) * (offset_x - x);
				float dy = (offset_y - y) * (offset_y - y);
				if (dx + dy < radius_sq)
				{
					// Inside the circle alpha is forced to 1, so even fully transparent pixels
					// become opaque there.
					tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (start.getRed() * 255), (int) (start.getGreen() * 255), (int) (start.getBlue() * 255), 1d));
				}
				else
				{
					float fade = 1.0f;
					float radius2_sq = (radius + fade) * (radius + fade);
					if (dx + dy < radius2_sq)
					{
						// blend is 1 at radius_sq and 0 at (radius + 1)^2, so the ring fades from
						// start to end. With radius 10, a squared distance of 110 gives 11/21 ≈
						// 0.52.
						double blend = (double) (radius2_sq - (dx + dy)) / (double) (radius2_sq - radius_sq);
						
						Color blend_color = Colors.blend(start, end, blend);
						
						tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (blend_color.getRed() * 255), (int) (blend_color.getGreen() * 255), (int) (blend_color.getBlue() * 255), opacity));
					}
					else
					{
						// Outside the ring the end colour takes the pixel's own opacity, so in
						// inverse mode the chosen colour shows only where the image is already
						// visible.
						tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (end.getRed() * 255), (int) (end.getGreen() * 255), (int) (end.getBlue() * 255), opacity));
					}
				}
			}
		}
	}

	@Override
	public VBox createPanel()
	{
		AdjustmentPanel panel = new AdjustmentPanel(2);
		
		// Color
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentCircleColor.prefix_color"), true);
		panel.addColorPicker(2, ((int) getValue("kC")), (value) -> {
			setValue("kC", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});

		// Offset X/Y
		panel.addLabel(2, Messages.getMessage("ImageAdjustmentCircleColor.prefix_offset"), true);
		panel.addSlider(2, ((int) getValue("kX")), 0, 128, 1, (value) -> {
			setValue("kX", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		panel.addSlider(2, ((int) getValue("kY")), 0, 128, 1, (value) -> {
			setValue("kY", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		
		// Radius
		panel.addLabel(2, Messages.getMessage("ImageAdjustmentCircleColor.prefix_radius"), true);
		panel.addSlider(3, ((int) getValue("kR")), 0, 128, 1, (value) -> {
			setValue("kR", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		
		panel.nextRow();
		
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentReplaceColor.prefix_using_method"), true);
		ArrayList<ChoiceItem> methods = new ArrayList<>();
		methods.add(new ChoiceItem(1, Messages.getMessage("ImageAdjustmentOptions.method_normal")));
		methods.add(new ChoiceItem(2, Messages.getMessage("ImageAdjustmentOptions.method_inverse")));
		panel.addComboBox(3, ChoiceItem.class, ChoiceItem.findById(((int) getValue("kM")), methods), methods, (value) -> {
			setValue("kM", ((ChoiceItem) value).getId());
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		
		return panel;
	}
}
