/*
 * Blurs an image with a weighted kernel of size 3, 5 or 7, chosen by kP. apply reads every pixel
 * from a copy of the image, so each neighbour it samples is an original value rather than an
 * already blurred one. It hands each position to the sampler matching kP, which returns a weighted
 * RGB average, and writes that back with the pixel's original opacity. The panel's slider stores
 * kP and notifies the listener.
 */
package app.image.adjustment;

import app.frames.Messages;
import app.util.ImageUtils;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ImageBlurAdjustment extends ImageAdjustment
{
	public ImageBlurAdjustment(AdjustmentListener listener)
	{
		this.listener = listener;
		
		this.keyType = "IMAGE_ADJUSTMENT_BLUR";
		
		setValue("kP", 3);
	}
	
	@Override
	public void apply(WritableImage tmp, Image output)
	{
		Image source = ImageUtils.copyImage(tmp);
		
		int level = ((int) getValue("kP"));
		
		int width = (int) output.getWidth();
		int height = (int) output.getHeight();
		
		for (int x = 0; x < width; x++)
		{
			for (int y = 0; y < height; y++)
			{
				Color value = null;
				
				// The switch covers only the sizes 3, 5 and 7, matching the three samplers below.
				switch (level)
				{
				case 3:
					value = sampleGaussian3(source, x, y);
					break;
				case 5:
					value = sampleGaussian5(source, x, y);
					break;
				case 7:
					value = sampleGaussian7(source, x, y);
					break;
				}
				
				// Alpha is not blurred: each output pixel keeps its own source opacity, so the
				// shape's outline stays sharp.
				double opacity = source.getPixelReader().getColor(x, y).getOpacity();
				tmp.getPixelWriter().setColor(x, y, Color.rgb((int) (value.getRed() * 255), (int) (value.getGreen() * 255), (int) (value.getBlue() * 255), opacity));
			}
		}
	}
	
	/**
	 * Weights a 7x7 neighbourhood centred on (x, y) with the kernel below, then divides by the
	 * kernel's total so the result stays within 0..255.
	 */
	private Color sampleGaussian7(Image source, int x, int y)
	{
		// The kernel is indexed as kernel[column][row]; the table is symmetric, so swapping the
		// index order would not change the result.
		int[][] kernel = new int[7][7];
		
		// @formatter:off
		kernel[0][0] = 0;kernel[1][0] = 0;kernel[2][0] = 1;kernel[3][0] = 2;kernel[4][0] = 1;kernel[5][0] = 0;kernel[6][0] = 0;
	    kernel[0][1] = 0;kernel[1][1] = 3;kernel[2][1] =13;kernel[3][1] =22;kernel[4][1] =13;kernel[5][1] = 3;kernel[6][1] = 0;
	    kernel[0][2] = 1;kernel[1][2] =13;kernel[2][2] =59;kernel[3][2] =97;kernel[4][2] =59;kernel[5][2] =13;kernel[6][2] = 1;
	    kernel[0][3] = 2;kernel[1][3] =22;kernel[2][3] =97;kernel[3][3] =159;kernel[4][3] =97;kernel[5][3] =22;kernel[6][3] = 2;
	    kernel[0][4] = 1;kernel[1][4] =13;kernel[2][4] =59;kernel[3][4] =97;kernel[4][4] =59;kernel[5][4] =13;kernel[6][4] = 1;
	    kernel[0][5] = 0;kernel[1][5] = 3;kernel[2][5] =13;kernel[3][5] =22;kernel[4][5] =13;kernel[5][5] = 3;kernel[6][5] = 0;
	    kernel[0][6] = 0;kernel[1][6] = 0;kernel[2][6] = 1;kernel[3][6] = 2;kernel[4][6] = 1;kernel[5][6] = 0;kernel[6][6] = 0;
		// @formatter:on
	    
		int red = 0;
		int green = 0;
		int blue = 0;
		
		for (int kx = 0; kx < 7; kx++)
		{
			for (int ky = 0; ky < 7; ky++)
			{
	            // Out-of-range indices are mirrored: -2 becomes 2, and 129 becomes 129 - 2*2 =
	            // 125 in a 128-pixel image. The upper edge is the image's last column or row.
	            int sampleX = x + (kx - 3);
	            if (sampleX < 0)
	            {
	            	sampleX = Math.abs(sampleX);
	            }
	            if (sampleX > source.getWidth() - 1)
	            {
	            	sampleX -= (sampleX - ((int) source.getWidth() - 1)) * 2;
	            }
	            int sampleY = y + (ky - 3);
	            if (sampleY < 0)
	            {
	            	sampleY = Math.abs(sampleY);
	            }
	            if (sampleY > source.getHeight() - 1)
	            {
	            	sampleY -= (sampleY - ((int) source.getHeight() - 1)) * 2;
	            }
				Color value = source.getPixelReader().getColor(sampleX, sampleY);
				// Each channel is truncated to a 0..255 integer before weighting; the largest
				// possible sum, 255 × 1003, fits easily in an int.
				red += (int) (value.getRed() * 255) * kernel[kx][ky];
				green += (int) (value.getGreen() * 255) * kernel[kx][ky];
				blue += (int) (value.getBlue() * 255) * kernel[kx][ky];
			}
		}
		
		// 1003 is the sum of all 49 weights (4 + 54 + 243 + 401 + 243 + 54 + 4 by row), so a
		// uniform area keeps its exact colour; integer division rounds down.
		red = red / 1003;
		green = green / 1003;
		blue = blue / 1003;
		
		return Color.rgb(red, green, blue);
	}
	
	/**
	 * Uses the same scheme as the 7x7 sampler over a 5x5 neighbourhood, with offsets from -2 to 2.
	 */
	private Color sampleGaussian5(Image source, int x, int y)
	{
		int[][] kernel = new int[5][5];
		
	    kernel[0][0] = 1; kernel[1][0] = 4; kernel[2][0] = 6;  kernel[3][0] = 4; kernel[4][0] = 1;
	    kernel[0][1] = 4; kernel[1][1] = 16;kernel[2][1] = 24; kernel[3][1] = 16;kernel[4][1] = 4;
	    kernel[0][2] = 6; kernel[1][2] = 24;kernel[2][2] = 36; kernel[3][2] = 24;kernel[4][2] = 6;
	    kernel[0][3] = 4; kernel[1][3] = 16;kernel[2][3] = 24; kernel[3][3] = 16;kernel[4][3] = 4;
	    kernel[0][4] = 1; kernel[1][4] = 4; kernel[2][4] = 6;  kernel[3][4] = 4; kernel[4][4] = 1;
	    
		int red = 0;
		int green = 0;
		int blue = 0;
		
		for (int kx = 0; kx < 5; kx++)
		{
			for (int ky = 0; ky < 5; ky++)
			{
	            // Edges are mirrored as described in the 7x7 sampler, here with an offset of 2.
	            int sampleX = x + (kx - 2);
	            if (sampleX < 0)
	            {
	            	sampleX = Math.abs(sampleX);
	            }
	            if (sampleX > source.getWidth() - 1)
	            {
	            	sampleX -= (sampleX - ((int) source.getWidth() - 1)) * 2;
	            }
	            int sampleY = y + (ky - 2);
	            if (sampleY < 0)
	            {
	            	sampleY = Math.abs(sampleY);
	            }
	            if (sampleY > source.getHeight() - 1)
	            {
	            	sampleY -= (sampleY - ((int) source.getHeight() - 1)) * 2;
	            }
				Color value = source.getPixelReader().getColor(sampleX, sampleY);
				red += (int) (value.getRed() * 255) * kernel[kx][ky];
				green += (int) (value.getGreen() * 255) * kernel[kx][ky];
				blue += (int) (value.getBlue() * 255) * kernel[kx][ky];
			}
		}
		
		// 256 is the weight total (the rows sum to 16, 64, 96, 64 and 16), so the average stays
		// within 0..255.
		red = red / 256;
		green = green / 256;
		blue = blue / 256;
		
		return Color.rgb(red, green, blue);
	}

	/**
	 * The smallest sampler covers a 3x3 neighbourhood with offsets from -1 to 1, weighting the
	 * centre 4, the edges 2 and the corners 1.
	 */
	private Color sampleGaussian3(Image source, int x, int y)
	{
		int[][] kernel = new int[3][3];
		
	    kernel[0][0] = 1; kernel[1][0] = 2;kernel[2][0] = 1;
	    kernel[0][1] = 2; kernel[1][1] = 4;kernel[2][1] = 2;
	    kernel[0][2] = 1; kernel[1][2] = 2;kernel[2][2] = 1;
		
		int red = 0;
		int green = 0;
		int blue = 0;
		
		for (int kx = 0; kx < 3; kx++)
		{
			for (int ky = 0; ky < 3; ky++)
			{
	            // At x = 0 the offset -1 mirrors to column 1; at the last column, one step past it
	            // mirrors back to the column before the last.
	            int sampleX = x + (kx - 1);
	            if (sampleX < 0)
	            {
	            	sampleX = Math.abs(sampleX);
	            }
	            if (sampleX > source.getWidth() - 1)
	            {
	            	sampleX -= (sampleX - ((int) source.getWidth() - 1)) * 2;
	            }
	            int sampleY = y + (ky - 1);
	            if (sampleY < 0)
	            {
	            	sampleY = Math.abs(sampleY);
	            }
	            if (sampleY > source.getHeight() - 1)
	            {
	            	sampleY -= (sampleY - ((int) source.getHeight() - 1)) * 2;
	            }
				Color value = source.getPixelReader().getColor(sampleX, sampleY);
				red += (int) (value.getRed() * 255) * kernel[kx][ky];
				green += (int) (value.getGreen() * 255) * kernel[kx][ky];
				blue += (int) (value.getBlue() * 255) * kernel[kx][ky];
			}
		}
		
		// 16 is the sum of the nine weights, which gives a proper weighted average.
		red = red / 16;
		green = green / 16;
		blue = blue / 16;
		
		return Color.rgb(red, green, blue);
	}

	@Override
	public VBox createPanel()
	{
		AdjustmentPanel panel = new AdjustmentPanel(1);

		panel.addLabel(1, Messages.getMessage("ImageAdjustmentBlur.prefix_blur_image_using_sample_size_of"), true);
		// The slider runs from 3 to 7; its value goes straight into kP, and the listener is
		// notified afterwards.
		panel.addSlider(3, ((int) getValue("kP")), 3, 7, 2, (value) -> {
			setValue("kP", value);
			if (listener != null)
			{
				listener.onAdjustmentChanged();
			}
		});
		
		return panel;
	}
}
