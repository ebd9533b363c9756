/*
 * Replaces the Nth most frequent visible colour of an image with a picked colour. N, the colour,
 * the method and the image to sample are adjustment values set from the panel. apply counts each
 * pixel's truncated RGB in a map, ranks the entries with ColorCountComparator and rebuilds the
 * target colour from the chosen key, then hands off to one of three passes. The exact pass swaps
 * only matching pixels. The two blend passes also recolour pixels that border the target, using
 * the shared counts to pick a dominant nearby colour to mix or extrapolate from. Every pass writes
 * into image.
 */
package app.image.adjustment;

import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.ImageUtils;
import app.util.Colors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ReplaceColorAdjustment extends ImageAdjustment {
	
	/**
	 * kI is a 1-based rank in descending count order, kC is a packed ARGB int, kM selects the pass
	 * in the switch in apply, and kA is 0 to sample the current result or any other value to
	 * sample source.
	 */
	public ReplaceColorAdjustment(AdjustmentListener listener) {
		this.listener = listener;
		this.keyType = "IMAGE_ADJUSTMENT_REPLACE_COLOR";

		setValue("kI", 1);
		setValue("kC", 1);
		setValue("kM", 0);
		setValue("kA", 0);
	}
	
	@Override
	public void apply(WritableImage image, Image source) {
		
		// This copy of the current result is read by every pass while they write into image.
		Image before = ImageUtils.toWritableImage(image);
		
		int replaceColour = (int)getValue("kC");
		java.awt.Color awtColor = new java.awt.Color(replaceColour, true);
		Color fxColor = Colors.fromAwtColor(awtColor);
		
		// This choice also decides which image the colour counts come from.
		int applyAgainst = (int)getValue("kA");
		
		// Keys are "R-G-B" with each channel truncated to 0-255; for example, red 1.0 and green
		// 0.5 give "255-127-0".
		HashMap<String, Integer> colorCount = new HashMap<String, Integer>();
		
		// Both images are read at these coordinates, so both need at least this size.
		int w = (int)source.getWidth();
		int h = (int)source.getHeight();
		
		Color color;
		String colorCode;
		
		for(int i = 0; i < w; i++) {
            for(int j = 0; j < h; j++) {
            	
            	color = null;
            	
            	if(applyAgainst == 0) {
            		color = before.getPixelReader().getColor(i, j);
            	}
            	else {
            		color = source.getPixelReader().getColor(i, j);
            	}
            	
          	    // Pixels at or below 0.001 opacity are left out of the counts, so transparent
          	    // areas never rank as a colour.
          	    if(color.getOpacity() > 0.001) {
          	    	colorCode = (int)(color.getRed() * 255) + "-" + (int)(color.getGreen() * 255) + "-" + (int)(color.getBlue() * 255);
          	    	Integer a = colorCount.get(colorCode);
          	    	if(a == null) {
          	    		colorCount.put(colorCode, 1);
          	    	}
          	    	else {
          	    		colorCount.put(colorCode, a + 1);
          	    	}
            	}
			}
		}
		

		Set<Map.Entry<String, Integer>> set = colorCount.entrySet();
		Comparator<Map.Entry<String, Integer>> comparator = new ColorCountComparator(this);
		List<Map.Entry<String, Integer>> colorList = new ArrayList<Map.Entry<String, Integer>>(set);
		
		// Colours with equal counts keep the map's iteration order, which HashMap leaves
		// unspecified, so ties rank unpredictably.
		Collections.sort(colorList, comparator);
		
		int transIndex = (int)getValue("kI");
		
		// kI is 1-based, so this passes when at least kI colours were counted; for example, kI 3
		// needs three distinct visible colours.
		if(colorList.size() > transIndex - 1) {
	
			String colorString = colorList.get(transIndex - 1).getKey();
			
			Color otherColor = null;
			// Splitting the key back into its three channel values rebuilds the target as an
			// opaque Color.
			String[] colorArray = colorString.split("-");
			if(colorArray.length == 3) {
				try {
					otherColor = Color.rgb(Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]), Integer.parseInt(colorArray[2]));
				}
				catch(Exception e) {
					Logger.getInstance().logError("Icon Editor", "Could not parse color code. Color parsing failed...");
					return;
				}
			}
			else {
				Logger.getInstance().logError("Icon Editor", "Could not find color with index " + transIndex + ". Color parsing failed...");
				return;
			}
			
			if(otherColor != null) {

				// 1 runs the distance-weighted mix, 2 runs the most-frequent-neighbour
				// extrapolation, and any other value runs the exact swap.
				switch((Integer)getValue("kM")) {
				case 1:
					replaceWithWeightedBlend(image, w, h, otherColor, fxColor, before, source, colorCount, applyAgainst);
					break;
				case 2:
					replaceWithNeighbourBlend(image, w, h, otherColor, fxColor, before, source, colorCount, applyAgainst);
					break;
				default:
					replaceExactMatch(image, w, h, otherColor, fxColor, before, source, applyAgainst);
					break;
				}

			}
			else {
				Logger.getInstance().logError("Icon Editor", "Could not replace color as the color could not be created from the list of colors in the image...");
			}

			
		}
		else {
			Logger.getInstance().logError("Icon Editor", "Could not find color with index " + transIndex + ". Not enough colors in image...");
		}
		
	}
	
	/**
	 * Gives each pixel whose sampled RGB equals the target the new colour, at that pixel's sampled
	 * opacity. Unlike the blend passes it does not skip transparent pixels, so an invisible target
	 * pixel is recoloured but stays invisible.
	 */
	private void replaceExactMatch(WritableImage image, int w, int h, Color otherColor, Color fxColor, Image before, Image source, int applyAgainst) {
		
		Color color;
		
		for(int i = 0; i < w; i++) {
	          for(int j = 0; j < h; j++) {
	          	
	        	  color = null;
	            	
	          	  if(applyAgainst == 0) {
	          		color = before.getPixelReader().getColor(i, j);
	          	  }
	          	  else {
	          		color = source.getPixelReader().getColor(i, j);
	          	  }
	        	
	        	  double a = color.getOpacity();
	            	 
	          	  // Raw channel doubles are compared here, not the truncated values that sameRgb
	          	  // compares.
	          	  if(color.getRed() == otherColor.getRed() && color.getBlue() == otherColor.getBlue() && color.getGreen() == otherColor.getGreen()) {
	          		image.getPixelWriter().setColor(i, j, (Color.rgb((int)(fxColor.getRed() * 255), (int)(fxColor.getGreen() * 255), (int)(fxColor.getBlue() * 255), a)));
	          	  }
	          	  else {
	          		 // Non-matching pixels are copied from the snapshot even when kA selects
	          		 // source.
	          		 image.getPixelWriter().setColor(i, j, before.getPixelReader().getColor(i, j));
	          	  }
	          	
	          }
		}
	}
	
	/**
	 * Target pixels take the new colour. Pixels with a target pixel among their eight surrounding
	 * pixels are extrapolated through blendWithNeighbour. All others are copied from the snapshot.
	 */
	private void replaceWithNeighbourBlend(WritableImage image, int w, int h, Color otherColor, Color fxColor, Image before, Image source, HashMap<String, Integer> colorCount, int applyAgainst) {
		
		Color color;
		// Neighbours are read from the same image as the pixel itself.
		Image sampled = applyAgainst == 0 ? before : source;
		
		for(int i = 0; i < w; i++) {
	          for(int j = 0; j < h; j++) {
	          	
	        	  color = null;
	            	
	          	  if(applyAgainst == 0) {
	          		color = before.getPixelReader().getColor(i, j);
	          	  }
	          	  else {
	          		color = source.getPixelReader().getColor(i, j);
	          	  }
	        	
	        	  double a = color.getOpacity();
	            	 
	        	  // Skipping leaves image holding what it already had at this pixel, which equals
	        	  // the snapshot.
	        	  if(a < 0.001) {
	        		  continue;
	        	  }
	        	  
	          	  if(sameRgb(color, otherColor)) {
	          		image.getPixelWriter().setColor(i, j, (Color.rgb((int)(fxColor.getRed() * 255), (int)(fxColor.getGreen() * 255), (int)(fxColor.getBlue() * 255), a)));
	          	  }
	          	  else if(hasMatchingNeighbour(i, j, otherColor, sampled)) {
	          		  Color newColor = blendWithNeighbour(i, j, color, otherColor, fxColor, sampled, colorCount);
		          	  // Alpha comes from the sampled pixel, not from the extrapolated colour.
		          	  image.getPixelWriter().setColor(i, j, (Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), a)));
	          	  }
	          	  else {
	          		 image.getPixelWriter().setColor(i, j, before.getPixelReader().getColor(i, j));
	          	  }
	          	
	          }
		}
	}
	
	//only find the best neighbour. Meaning the neighbour that appears the most often in the image (as per the colorCount variable). doesn't matter whether it's closer or further away...
	private Color blendWithNeighbour(int x, int y, Color color, Color otherColor, Color fxColor, Image source, HashMap<String, Integer> colorCount) {
		
		// Scans offsets -5 to +5 along the pixel's row and column, skipping the pixel itself,
		// offsets off the image and target-coloured pixels. A candidate wins only with a strictly
		// higher count, so on a tie the first one seen is kept, by lowest offset and row before
		// column. A neighbour whose RGB was never counted has count 0 and can never win.
		int bestColorCount = 0;
		Color bestColor = null;
		
		String colorCode;
		int c;
		
		int w = (int)source.getWidth();
		int h = (int)source.getHeight();

		//check horizontal and vertical neighbours up to five pixels away
		for(int i = 0; i < 11; i++) {
			
			// For example, x = 2 only reaches back to offset -2, because the bounds test drops
			// offsets past the edge.
			if(x + (i - 5) < w && x + (i - 5) > -1) {
				
				Color currentColor = source.getPixelReader().getColor(x + (i - 5), y);

				if(x + (i - 5) != x && !sameRgb(currentColor, otherColor)) {
					
					colorCode = (int)(currentColor.getRed() * 255) + "-" + (int)(currentColor.getGreen() * 255) + "-" + (int)(currentColor.getBlue() * 255);
					c = colorCount.getOrDefault(colorCode, 0);
					
					if(c > bestColorCount) {
						bestColorCount = c;
						bestColor = currentColor;
					}
				}
				
			}
			
			if(y + (i - 5) < h && y + (i - 5) > -1) {
				
				Color currentColor = source.getPixelReader().getColor(x, y + (i - 5));

				if(y + (i - 5) != y && !sameRgb(currentColor, otherColor)) {
					
					colorCode = (int)(currentColor.getRed() * 255) + "-" + (int)(currentColor.getGreen() * 255) + "-" + (int)(currentColor.getBlue() * 255);
					c = colorCount.getOrDefault(colorCode, 0);
					
					if(c > bestColorCount) {
						bestColorCount = c;
						bestColor = currentColor;
					}
				}
				
			}

		}
		
		// With no candidate, a record is printed to standard error and the pixel falls back to the
		// new colour at its own opacity.
		if(bestColor == null) {
			 System.err.println("*** Start Record ***");
			 System.err.println("x: " + x);
			 System.err.println("y: " + y);
			 System.err.println("*********");
			 System.err.println("Current Color: " + color.toString());
			 System.err.println("Original Color: " + otherColor.toString());
			 System.err.println("New Color: " + fxColor.toString());
			 System.err.println("Other Color: null");
			 System.err.println("*** End Record ***");
			return Color.rgb((int)(fxColor.getRed() * 255), (int)(fxColor.getGreen() * 255), (int)(fxColor.getBlue() * 255), color.getOpacity());
		}
		else {
			return extrapolateColor(color, otherColor, fxColor, bestColor);
		}
		
	}
	
	/**
	 * Extrapolates each channel separately and keeps the pixel's own opacity.
	 */
	private Color extrapolateColor(Color color, Color otherColor, Color fxColor, Color bestColor) {
		return Color.rgb(extrapolateChannel(color.getRed(), otherColor.getRed(), fxColor.getRed(), bestColor.getRed()),
				extrapolateChannel(color.getGreen(), otherColor.getGreen(), fxColor.getGreen(), bestColor.getGreen()),
				extrapolateChannel(color.getBlue(), otherColor.getBlue(), fxColor.getBlue(), bestColor.getBlue()), color.getOpacity());
	}
	
	//maps the current value from the neighbour-to-original range onto the neighbour-to-new range, clamped to 0-255
	private int extrapolateChannel(double current, double original, double replacement, double neighbour) {
		// This divides by (original - neighbour). The neighbour can never share original's
		// truncated RGB, but a channel can still be equal, which gives 0/0 = NaN. Such a channel
		// keeps the pixel's own value.
		double extrapolated = neighbour + (current - neighbour) / (original - neighbour) * (replacement - neighbour);
		if(Double.isNaN(extrapolated)) {
			extrapolated = current;
		}
		
		// A zero divisor with a nonzero numerator gives plus or minus Infinity rather than NaN,
		// and these clamps turn it into 255 or 0. Ordinary overshoot past either end is clamped
		// the same way.
		if(extrapolated > 1.0) {
			String error = "What the f?";
			return 255;
		}
		if(extrapolated < 0.0) {
			String error = "What the f?";
			return 0;
		}
		
		// Worked example: neighbour 0.2, original 0.8, replacement 0.4 and current 0.5 give 0.2 +
		// 0.3 / 0.6 * 0.2 = 0.3, and 0.3 * 255 = 76.5 truncates to 76. A current value equal to
		// original yields replacement, and one equal to neighbour yields neighbour.
		return (int)(extrapolated * 255);
	}
	
	/**
	 * Runs the same three-way pass as replaceWithNeighbourBlend, but pixels that border the target
	 * are mixed through blendByDistance instead of being extrapolated.
	 */
	private void replaceWithWeightedBlend(WritableImage image, int w, int h, Color otherColor, Color fxColor, Image before, Image source, HashMap<String, Integer> colorCount, int applyAgainst) {
		
		Color color;
		// Neighbours are read from the same image as the pixel itself.
		Image sampled = applyAgainst == 0 ? before : source;
		
		for(int i = 0; i < w; i++) {
	          for(int j = 0; j < h; j++) {
	          	
	        	  color = null;
	            	
	          	  if(applyAgainst == 0) {
	          		color = before.getPixelReader().getColor(i, j);
	          	  }
	          	  else {
	          		color = source.getPixelReader().getColor(i, j);
	          	  }
	        	
	        	  double a = color.getOpacity();
	            	 
	        	  if(a < 0.001) {
	        		  continue;
	        	  }
	        	  
	          	  if(sameRgb(color, otherColor)) {
	          		image.getPixelWriter().setColor(i, j, (Color.rgb((int)(fxColor.getRed() * 255), (int)(fxColor.getGreen() * 255), (int)(fxColor.getBlue() * 255), a)));
	          	  }
	          	  else if(hasMatchingNeighbour(i, j, otherColor, sampled)) {
	          		  Color newColor = blendByDistance(i, j, otherColor, sampled, colorCount, fxColor);
		          	  image.getPixelWriter().setColor(i, j, (Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), a)));
	          	  }
	          	  else {
	          		 image.getPixelWriter().setColor(i, j, before.getPixelReader().getColor(i, j));
	          	  }
	          	
	          }
		}
	}
	
	/**
	 * Mixes the new colour with the most frequent non-target colour within five pixels along the
	 * row and column. The nearer the target lies compared with that other colour, the more weight
	 * the new colour gets.
	 */
	private Color blendByDistance(int x, int y, Color otherColor, Image source, HashMap<String, Integer> colorCount, Color fxColor) {
		
		int maxColorCount = 0;
		Color maxColor = null;

		//make it big so that we wanna find an actual match; distX0 holds the closest match in either direction
		int distX0 = 100;
		// distX1 and distY1 record the signed row and column offset of the nearest non-target
		// neighbour whose count equals the running maximum; 100 means nothing was recorded on that
		// axis.
		int distX1 = 100;
		int distY0 = 100;
		int distY1 = 100;
		
		String colorCode;
		int c;
		
		int w = (int)source.getWidth();
		int h = (int)source.getHeight();
		
		//check horizontal and vertical neighbours up to five pixels away
		for(int i = 0; i < 11; i++) {
			
			if(x + (i - 5) > -1 && x + (i - 5) < w && x + (i - 5) != x) {
				
				Color currentColor = source.getPixelReader().getColor(x + (i - 5), y);

				if(sameRgb(currentColor, otherColor)) {
					// A strict less-than keeps the earlier of two equal distances, which is the
					// negative offset.
					if(Math.abs(i - 5) < Math.abs(distX0)) {
						distX0 = i - 5;
					}
				}
				else {
					
					colorCode = (int)(currentColor.getRed() * 255) + "-" + (int)(currentColor.getGreen() * 255) + "-" + (int)(currentColor.getBlue() * 255);
					c = colorCount.getOrDefault(colorCode, 0);
					
					// Equal counts only bring the distance closer. Because the maximum starts at
					// 0, neighbours whose colour has no count also record distances while maxColor
					// stays null.
					if(c == maxColorCount) {
						if(Math.abs(i - 5) < Math.abs(distX1)) {
							distX1 = i - 5;
						}
					}
					else if(c > maxColorCount) {
						// A new maximum resets only this axis's distance; the column distance
						// keeps whatever it held.
						maxColor = currentColor;
						maxColorCount = c;
						distX1 = i - 5;
					}
					
				}
			}
			
			if(y + (i - 5) > -1 && y + (i - 5) < h && y + (i - 5) != y) {
				
				Color currentColor = source.getPixelReader().getColor(x, y + (i - 5));
				
				if(sameRgb(currentColor, otherColor)) {
					if(Math.abs(i - 5) < Math.abs(distX0)) {
						distX0 = i - 5;
					}
				}
				else {
					
					colorCode = (int)(currentColor.getRed() * 255) + "-" + (int)(currentColor.getGreen() * 255) + "-" + (int)(currentColor.getBlue() * 255);
					c = colorCount.getOrDefault(colorCode, 0);
					
					if(c == maxColorCount) {
						if(Math.abs(i - 5) < Math.abs(distY1)) {
							distY1 = i - 5;
						}
					}
					else if(c > maxColorCount) {
						maxColor = currentColor;
						maxColorCount = c;
						distY1 = i - 5;
					}
					
				}
			}

		}
		
		
		int matchDistance = Math.abs(distX0);
		
		int neighbourDistanceX = Math.abs(distX1);
		int neighbourDistanceY = Math.abs(distY1);
		int outerMatch = Math.abs(Math.max(neighbourDistanceY, neighbourDistanceX));
		
		// Neither distance can be 0 because offset 0 is skipped. Worked example: target at offset
		// 1 and the chosen neighbour at offsets 3 and 2 give outerMatch 3, so ratio = 3 / 4 = 0.75
		// and the mix is 75% new colour; a farther target lowers the ratio.
		double ratio = outerMatch / (double)(outerMatch + matchDistance);
				
		// No target in the cross, as when the only match is diagonal, gives 25% new colour.
		if(matchDistance == 100) {
			ratio = 0.25;
		}
		
		// When no other colour was found, the mix uses 75% new colour. When maxColor is null,
		// the new colour is used alone.
		if(outerMatch == 100) {
			// Because outerMatch is the larger axis distance, this also applies when only one axis
			// recorded a neighbour, for example distX1 2 and distY1 100. It overrides the 0.25
			// case.
			ratio = 0.75;
		}
		
		if(maxColor == null) {
			return fxColor;
		}
		
		return mixColors(fxColor, maxColor, ratio);
		
		
	}
	
	/**
	 * Per-channel linear mix with ratio weighting a. Channels truncate to 0-255 and the result is
	 * opaque, so callers reapply alpha. For example, ratio 0.75 with a red 1.0 and b red 0.0 gives
	 * 191.
	 */
	private Color mixColors(Color a, Color b, double ratio) {
		int newR = (int)((a.getRed() * ratio + b.getRed() * (1.0 - ratio)) * 255);
		int newG = (int)((a.getGreen() * ratio + b.getGreen() * (1.0 - ratio)) * 255);
		int newB = (int)((a.getBlue() * ratio + b.getBlue() * (1.0 - ratio)) * 255);
		return Color.rgb(newR, newG, newB);
	}
	
	/**
	 * Checks the eight pixels around (x, y) for the target RGB: a window of size s shifted back by
	 * o, skipping the centre and anything off the image. It returns at the first match, and a
	 * corner pixel has only three neighbours to check.
	 */
	private boolean hasMatchingNeighbour(int x, int y, Color otherColor, Image source) {
		int s = 3;
		int o = 1;
		
		int w = (int)source.getWidth();
		int h = (int)source.getHeight();
		
		int a,b;
		
		for(int i = 0; i < s; i++) {
			for(int j = 0; j < s; j++) {
				a = x - o + i;
				b = y - o + j;
				if(!(a == x && b == y)) {
					if(a >= 0 && a < w) {
						if(b >= 0 && b < h) {
							if(sameRgb(source.getPixelReader().getColor(x - o + i, y - o + j), otherColor)) {
								return true;
							}
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Compares channels truncated to 0-255 and ignores alpha, the same truncation the count keys
	 * use, so two colours match exactly when their keys would be equal.
	 */
	private boolean sameRgb(Color a, Color b) {
		int aR = (int)(a.getRed() * 255);
		int aG = (int)(a.getGreen() * 255);
		int aB = (int)(a.getBlue() * 255);
		
		int bR = (int)(b.getRed() * 255);
		int bG = (int)(b.getGreen() * 255);
		int bB = (int)(b.getBlue() * 255);
		
		return aR == bR && aG == bG && aB == bB;
	}
	
	@Override
	public VBox createPanel()  {
		
		ArrayList<ChoiceItem> options = new ArrayList<ChoiceItem>();
		// Ranks 1 to 9 are offered, matching kI's 1-based use in apply.
		for(int i = 1; i < 10; i++) {
			options.add(new ChoiceItem(i, "" + i));
		}
		
		AdjustmentPanel optionPanel = new AdjustmentPanel(2);
		optionPanel.addLabel(1, Messages.getMessage("ImageAdjustmentReplaceColor.replace_color_prefix"), true);
		optionPanel.addComboBox(2, ChoiceItem.class, new ChoiceItem((int)getValue("kI"), (int)getValue("kI") + ""), options, (value) -> { 
			setValue("kI", ((ChoiceItem)value).getId());
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		optionPanel.addLabel(2, "->", true);
		optionPanel.addColorPicker(2, (Integer)getValue("kC"), (value) -> { 
			setValue("kC", value);
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		optionPanel.addLabel(2, Messages.getMessage("ImageAdjustmentReplaceColor.prefix_using_method"), true);
		
		ArrayList<ChoiceItem> confinements = new ArrayList<ChoiceItem>();
		// These ids are the values the switch in apply reads from kM.
		confinements.add(new ChoiceItem(0, Messages.getMessage("ImageAdjustmentReplaceColor.method_quick")));
		confinements.add(new ChoiceItem(1, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour")));
		confinements.add(new ChoiceItem(2, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture")));
		optionPanel.addComboBox(3, ChoiceItem.class, methodOption((int)getValue("kM")), confinements, (value) -> { 
			setValue("kM", ((ChoiceItem)value).getId());
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		optionPanel.nextRow();

		optionPanel.addLabel(1, Messages.getMessage("IconEdit.using_as_source"), false);
		ArrayList<ChoiceItem> applyUsing = new ArrayList<ChoiceItem>();
		applyUsing.add(new ChoiceItem(0, Messages.getMessage("IconEdit.apply_option_on_current_image_result")));
		applyUsing.add(new ChoiceItem(1, Messages.getMessage("IconEdit.apply_option_on_original_image")));
		// Id 0 samples the current result and 1 samples the original image, as apply reads kA.
		optionPanel.addComboBox(3, ChoiceItem.class, applyOption((int)getValue("kA")), applyUsing, (value) -> { 
			setValue("kA", ((ChoiceItem)value).getId());
			if(listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		
		return optionPanel;
		
	}
	
	/**
	 * Rebuilds the item for a stored method id so the combo box can show it. Ids other than 1 and
	 * 2 show as the quick method, matching apply's default branch.
	 */
	private ChoiceItem methodOption(int method) {
		
		if(method == 1) {
			return new ChoiceItem(1, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour"));
		}
		else if(method == 2) {
			return new ChoiceItem(2, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture"));
		}
		else {
			return new ChoiceItem(0, Messages.getMessage("ImageAdjustmentReplaceColor.method_quick"));
		}
		
	}
	
	/**
	 * Any non-zero value shows as the original-image option, as apply treats every non-zero kA as
	 * sampling source.
	 */
	private ChoiceItem applyOption(int option) {
		if(option == 0) {
			return new ChoiceItem(0, Messages.getMessage("IconEdit.apply_option_on_current_image_result"));
		}
		else {
			return new ChoiceItem(1, Messages.getMessage("IconEdit.apply_option_on_original_image"));
		}
	}

}
