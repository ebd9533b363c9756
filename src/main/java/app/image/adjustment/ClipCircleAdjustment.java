/*
 * Cuts a circle out of an image's alpha channel. It either clears the disc around (kX, kY) with
 * radius kR or keeps only that disc, as chosen by kM. The constructor seeds these four values, and
 * apply rewrites the WritableImage in place pixel by pixel while reading from a copy of it.
 * createPanel builds sliders and a method combo box whose callbacks store each new value and then
 * notify the listener. A one-pixel ring just past the radius gets a linear alpha ramp, which
 * softens the edge.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.core.model4.ChoiceItem;
import app.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ClipCircleAdjustment extends ImageAdjustment
{
	public ClipCircleAdjustment(AdjustmentListener listener)
	{
		this.listener = listener;
		
		this.keyType = "IMAGE_ADJUSTMENT_CLIP_CIRCLE";
		
		setValue("kX", 64);
		setValue("kY",	64);
		setValue("kR",	10);
		setValue("kM",			1);
	}
	
	@Override
	public void apply(WritableImage tmp, Image output)
	{
		Image source = ImageUtils.copyImage(tmp);
		
		int width = (int) output.getWidth();
		int height = (int) output.getHeight();
		
		Color color = Color.TRANSPARENT;
		
		int offset_x = ((int) getValue("kX"));
		int offset_y = ((int) getValue("kY"));
		
		int method = ((int) getValue("kM"));
		int radius = ((int) getValue("kR"));
		
		// Distances are compared squared, which avoids square roots; a pixel counts as inside when
		// dx + dy < radius_sq.
		int radius_sq = radius * radius;
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				Color pixel_color = source.getPixelReader().getColor(x, y);
				double opacity = pixel_color.getOpacity();
				float dx = (offset_x - x) * (offset_x - x);
				float dy = (offset_y - y) * (offset_y - y);
				// Method 1 clears the disc and keeps the outside; any other value, such as 2 for
				// inverse, keeps the disc and clears the outside.
				if (method == 1)
				{
					if (dx + dy < radius_sq)
					{
						tmp.getPixelWriter().setColor(x, y, Color.rgb(	0, 0, 0,	0d));
					}
					else
					{
						float fade = 1.0f;
						float radius2_sq = (radius + fade) * (radius + fade);
						if (dx + dy < radius2_sq)
						{
							// The ring spans radius_sq to (radius + 1)^2, and alpha rises from 0
							// to 1 across it, replacing the pixel's own opacity. With radius 10
							// the ring runs from 100 to 121, so a squared distance of 110 gives 1
							// - 11/21 ≈ 0.48.
							double blend = 1d - (double) (radius2_sq - (dx + dy)) / (double) (radius2_sq - radius_sq);
							tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (pixel_color.getRed() * 255), (int) (pixel_color.getGreen() * 255), (int) (pixel_color.getBlue() * 255), blend));
						}
						else
						{
							tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (pixel_color.getRed() * 255), (int) (pixel_color.getGreen() * 255), (int) (pixel_color.getBlue() * 255), pixel_color.getOpacity()));
						}
					}
				}
				else
				{
					if (dx + dy < radius_sq)
					{
						tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (pixel_color.getRed() * 255), (int) (pixel_color.getGreen() * 255), (int) (pixel_color.getBlue() * 255), opacity));
					}
					else
					{
						float fade = 1.0f;
						float radius2_sq = (radius + fade) * (radius + fade);
						if (dx + dy < radius2_sq)
						{
							// This mirrors the normal ramp: alpha falls from 1 at the radius to 0
							// at radius + 1, so the same squared distance of 110 gives 11/21 ≈
							// 0.52.
							double blend = (double) (radius2_sq - (dx + dy)) / (double) (radius2_sq - radius_sq);
							tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (pixel_color.getRed() * 255), (int) (pixel_color.getGreen() * 255), (int) (pixel_color.getBlue() * 255), blend));
						}
						else
						{
							tmp.getPixelWriter().setColor(x, y, Color.rgb(	0, 0, 0,	0d));
						}
					}
				}
			}
		}
	}

	@Override
	public VBox createPanel()
	{
		AdjustmentPanel panel = new AdjustmentPanel(2);
		

		// Offset X/Y
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentCircleClip.prefix_offset"), true);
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
		// The combo box preselects the item whose id matches the stored kM, and its callback
		// stores the id of whichever item is picked.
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
