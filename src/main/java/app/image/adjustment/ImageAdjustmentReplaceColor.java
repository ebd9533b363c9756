/*
 * Recolors every pixel that has the RGB of one of the image's most frequent colors, picked by its
 * rank, using a gradient or a solid color, and can also soften the pixels that border that color.
 * apply counts the colors and picks the one at rank kI. It records the bounding box of that
 * color's pixels in the min/max fields that gradientColor reads, then hands off to one of three
 * replace methods chosen by kM. Pixels are read either from a copy of img taken before any writing
 * (kA 0) or from curImg, and all results go to img. loadSettings must run before gradientColor
 * because it fills startColor, endColor and gradientDirection; createPanel edits the stored values
 * and notifies the listener.
 */
package app.image.adjustment;

import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.Colors;
import app.util.ImageUtils;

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

public class ImageAdjustmentReplaceColor extends ImageAdjustment {
	/**
	 * Gradient ends, filled by loadSettings from kC2 (start) and kC (end) at the start of each
	 * apply; null until then.
	 */
	private Color startColor = null;
	private Color endColor = null;
	
	/**
	 * 1 vertical, 2 horizontal, 3 diagonal; gradientColor treats any other value as vertical.
	 */
	private int gradientDirection = 1;
	
	/**
	 * Bounding box of the pixels that match the chosen color, reset by apply before each scan; the
	 * values -1 and 100000 only mean that no pixel has been seen yet.
	 */
	private int maxY = -1;
	private int minY = 100000;
	private int maxX = -1;
	private int minX = 100000;

	/**
	 * Defaults: kI 1 picks the most frequent color, kM 0 the plain gradient method, kA 0 reads
	 * from the copy of img and kT 1 the vertical direction; kC and kC2 hold ARGB ints for the end
	 * and start colors.
	 */
	public ImageAdjustmentReplaceColor(AdjustmentListener listener) {
		super();
		this.listener = listener;
		this.keyType = "IMAGE_ADJUSTMENT_COLOR_REPLACE_WITH_GRADIENT";
		this.setValue("kI", 1);
		this.setValue("kC", 1);
		this.setValue("kC2", 1);
		this.setValue("kM", 0);
		this.setValue("kA", 0);
		this.setValue("kT", 1);
	}
	
	/**
	 * Decodes the ARGB ints with alpha enabled; kC is both the gradient end and, in apply, the
	 * solid replacement color, so the closest-neighbour method uses the same color the gradient
	 * ends on.
	 */
	private void loadSettings() {
		int startArgb = (Integer)this.getValue("kC2");
		java.awt.Color color = new java.awt.Color(startArgb, true); 
		startColor = Colors.fromAwtColor(color);
		int endArgb = (Integer)this.getValue("kC");
		color = new java.awt.Color(endArgb, true); 
		endColor = Colors.fromAwtColor(color);
		gradientDirection = (Integer)this.getValue("kT");
	}
	
	/**
	 * Maps a pixel's position inside the matched bounding box to a blend fraction from startColor
	 * to endColor. When the box is one pixel wide or tall, the division yields NaN or infinity.
	 * NaN is treated as the start of the range, and the clamp below handles infinity.
	 */
	private Color gradientColor(int x, int y) {
		double percent = 1.0; 
		
		// Example, vertical with minY 10 and maxY 30: y 20 gives (20 - 10) / (30 - 10) = 0.5,
		// halfway between the two colors; diagonal averages the horizontal and vertical fractions.
		switch(gradientDirection) {
			case 2:
				// horizontal
				percent = (((double)x - minX) / ((double)maxX - minX));
				break;
			case 3:
				// diagonal
				percent = (((double)x - minX) / ((double)maxX - minX) + ((double)y - minY) / ((double)maxY - minY)) * 0.5;
				break;
			default:
				// vertical
				percent = (((double)y - minY) / ((double)maxY - minY));
				break;
		}
		if (Double.isNaN(percent)) {
			percent = 0;
		}
		// The clamp also matters for pixels outside the box: the blend methods recolor neighbour
		// pixels, which can lie one pixel beyond the box and give a fraction below 0 or above 1.
		percent = Math.min(Math.max(percent, 0), 1);
		return Colors.blend(startColor, endColor, percent);
	}

	@Override
	public void apply(WritableImage img, Image curImg) {
		loadSettings();
		// Snapshot of img taken before any write, so reads from it during the replace loops are
		// not affected by pixels already rewritten.
		Image fxOriginalImg = ImageUtils.copyImage(img);
		// The same kC value that loadSettings used for endColor, used here as the solid
		// replacement color.
		int value = (Integer)getValue("kC");
		java.awt.Color color = new java.awt.Color(value, true); 
		Color replacementColor = Colors.fromAwtColor(color);
		int originalIsSource = (Integer)getValue("kA");
		
		// Counts pixels by an "R-G-B" key with channels truncated to 0..255. Alpha is ignored, so
		// pixels that differ only in opacity share a count, and pixels with opacity of 0.001 or
		// less are not counted at all. The map is passed on so the blend methods can rank
		// neighbour colors by frequency.
		HashMap<String, Integer> colCount = new HashMap<String, Integer>();
		int imgWidth = (int)curImg.getWidth();
		int imgHeight = (int)curImg.getHeight();		
		for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				Color imgCol = null;
				if (originalIsSource == 0) {
					imgCol = fxOriginalImg.getPixelReader().getColor(x, y);
				} else {
					imgCol = curImg.getPixelReader().getColor(x, y);
				}
				
				if (imgCol.getOpacity() > 0.001) {
					String key = ((int)(imgCol.getRed() * 255)) + "-" + ((int)(imgCol.getGreen() * 255)) + "-" + ((int)(imgCol.getBlue() * 255));
					Integer tempCount = colCount.get(key);
					if (tempCount == null) {
						tempCount = 1;
						colCount.put(key, tempCount);
					} else {
						colCount.put(key, tempCount + 1);
					}
				}
			}
		}
		
		// Create a list from elements of HashMap 
		Set<Map.Entry<String, Integer> > entrySet = colCount.entrySet();
		// Most frequent colors first
		Comparator<Map.Entry<String, Integer>> comparator = new Comparator<Map.Entry<String, Integer>>() { 
		    public int compare(Map.Entry<String, Integer> v1, Map.Entry<String, Integer> v2) 
		    { 
		 
		        // Sorts by count, highest first; Collections.sort is stable, so ties keep the
		        // HashMap's iteration order, which is not defined.
		        return (v2.getValue().compareTo(v1.getValue())); 
		    } 
		};
		// Converting to List 
        List<Map.Entry<String, Integer> > listOfEntry = new ArrayList(entrySet); 

        // Using Collections.sort() 
        Collections.sort(listOfEntry, comparator);
		
		// kI is 1-based, so 1 is the most frequent color. Example: an image with 4 distinct colors
		// and kI 5 fails the check below, logs, and returns with img left untouched.
		int index = (Integer)this.getValue("kI");
		if (listOfEntry.size() <= index-1) {
			Logger.getInstance().logError("Icon Editor", "Could not find color with index " + index + ". Not enough colors in image...");
			return;
		}
		String colorKey = listOfEntry.get(index-1).getKey();
		Color originalColor = null;
		// Rebuilds an opaque color from its key; sameRgb later truncates this color's channels the
		// same way the key was made.
		String[] parts = colorKey.split("-");
		if (parts.length == 3) {
			try {
				originalColor = Color.rgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
			}catch(Exception e) {
				Logger.getInstance().logError("Icon Editor", "Could not parse color code. Color parsing failed...");
				return;
			}

			// Reset because the fields persist between calls; stale bounds from an earlier apply
			// would otherwise shape this gradient.
			maxY = -1;
			minY = 100000;
			maxX = -1;
			minX = 100000;
			// The bounding-box scan leaves out nearly transparent pixels with the same RGB as the
			// chosen color, so these cannot stretch the gradient range.
			for (int x = 0; x < imgWidth; x++) {
				for (int y = 0; y < imgHeight; y++) {
					Color imgCol = null;
					if (originalIsSource == 0) {
						imgCol = fxOriginalImg.getPixelReader().getColor(x, y);
					} else {
						imgCol = curImg.getPixelReader().getColor(x, y);
					}
					if (imgCol.getOpacity() > 0.001 && sameRgb(imgCol, originalColor)) {
						if (y > maxY) {
							maxY = y;
						}
						if (y < minY) {
							minY = y;
						}
						if (x > maxX) {
							maxX = x;
						}
						if (x < minX) {
							minX = x;
						}
					}
				}
			}
			
			if (originalColor != null) {
				// 1 gives a solid replacement with blended edges, 2 a gradient with blended edges,
				// and 0 or any unknown value the plain gradient.
				int method = (Integer)getValue("kM");
				
				switch(method) {
				case 1:
					replaceWithClosestNeighbour(img, imgWidth, imgHeight, originalColor, replacementColor, fxOriginalImg, curImg, colCount, originalIsSource);
					break;
				case 2:
					replaceWithPercentageMix(img, imgWidth, imgHeight, originalColor, replacementColor, fxOriginalImg, curImg, colCount, originalIsSource);
					break;
				default:
					replaceWithGradient(img, imgWidth, imgHeight, originalColor, replacementColor, fxOriginalImg, curImg, originalIsSource);
					break;
				}
			} else {
				Logger.getInstance().logError("Icon Editor", "Could not replace color as the color could not be created from the list of colors in the image...");
			}
		} else {
			Logger.getInstance().logError("Icon Editor", "Could not find color with index " + index + ". Color parsing failed...");
		}
	}
	
	/**
	 * Matching pixels get the gradient color at their position, and pixels touching a match in the
	 * 3x3 square are remapped by mixPixelWithNeighbours. Other opaque pixels are copied from the
	 * snapshot, and pixels with opacity below 0.001 are not written, so they keep what img already
	 * holds. Each write reapplies the pixel's own opacity, so the alpha of the gradient colors is
	 * dropped.
	 */
	private void replaceWithPercentageMix(WritableImage img, int imgWidth, int imgHeight, Color originalColor, Color replacementColor, Image fxOriginalImg, Image curImg, HashMap<String, Integer> colCount, int originalIsSource) {
		// Neighbours are read from the same image as the pixel itself.
		Image sampled = originalIsSource == 0 ? fxOriginalImg : curImg;
		for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				Color imgCol = null;
				if (originalIsSource == 0) {
					imgCol = fxOriginalImg.getPixelReader().getColor(x, y);
				} else {
					imgCol = curImg.getPixelReader().getColor(x, y);
				}
				double opacity = imgCol.getOpacity();
				if(opacity < 0.001) {
					// skip
				} else {
					if (sameRgb(imgCol, originalColor)) {
						Color newColor = gradientColor(x, y);
						img.getPixelWriter().setColor(x, y, Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), opacity));
					} else if (hasMatchingNeighbour(x, y, originalColor, sampled)) {
						Color newColor = mixPixelWithNeighbours(x, y, imgCol, originalColor, gradientColor(x, y), sampled, colCount);
						img.getPixelWriter().setColor(x, y, Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), opacity));
					} else {
						img.getPixelWriter().setColor(x, y, fxOriginalImg.getPixelReader().getColor(x, y));
					}
				}
			}
		}
	}
	
	/**
	 * Scans up to 5 pixels left, right, up and down, skipping the pixel itself and anything past
	 * the border, for the neighbour that is not the chosen color and has the highest count in
	 * colCount. The strict greater-than keeps the first one found on ties, and a color with count
	 * 0, such as a fully transparent neighbour, is never picked. With no such neighbour it prints
	 * a record to stderr and returns the gradient color with the pixel's opacity.
	 */
	private Color mixPixelWithNeighbours(int x, int y, Color c, Color originalColor, Color newColor, Image curImg, HashMap<String, Integer> colCount) {
		int colCountInt = 0;
		Color otherColor = null;
		int imgWidth = (int)curImg.getWidth();
		int imgHeigth = (int)curImg.getHeight();
		for (int i = 0; i < 11; i++) {
			int offset = i - 5;
			if((x + offset < imgWidth) && (x + offset > -1)) {
				Color tempOtherColor = curImg.getPixelReader().getColor(x + offset, y);
				if (x + offset != x) {
					if(!sameRgb(tempOtherColor, originalColor)) {
						int tempColCount = 0;
						String tempKey = ((int)(tempOtherColor.getRed() * 255)) + "-" + ((int)(tempOtherColor.getGreen() * 255)) + "-" + ((int)(tempOtherColor.getBlue() * 255));
						if (colCount.containsKey(tempKey)) {
							tempColCount = colCount.get(tempKey);
						}
						if (tempColCount > colCountInt) {
							otherColor = tempOtherColor;
							colCountInt = tempColCount;
						}
					}
				}
			}
			if ((y + offset < imgHeigth) && (y + offset > -1)) {
				Color tempOtherColor = curImg.getPixelReader().getColor(x, y + offset);
				if (y + offset != y) {
					if(!sameRgb(tempOtherColor, originalColor)) {
						int tempColCount = 0;
						String tempKey = ((int)(tempOtherColor.getRed() * 255)) + "-" + ((int)(tempOtherColor.getGreen() * 255)) + "-" + ((int)(tempOtherColor.getBlue() * 255));
						if (colCount.containsKey(tempKey)) {
							tempColCount = colCount.get(tempKey);
						}
						if (tempColCount > colCountInt) {
							otherColor = tempOtherColor;
							colCountInt = tempColCount;
						}
					}
				}
			}
		}
		
		if (otherColor == null) {
			System.err.println("*** Start Record ***");
			System.err.println("x: " + x);
			System.err.println("y: " + y);
			System.err.println("*********");
			System.err.println("Current Color: " + c.toString());
			System.err.println("Original Color: " + originalColor.toString());
			System.err.println("New Color: " + newColor.toString());
			System.err.println("Other Color: " + "null");
			System.err.println("*** End Record ***");
			return Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), c.getOpacity());
		} else {
			return mixColors(c, originalColor, newColor, otherColor);
		}
	}
	
	/**
	 * Works channel by channel through blendChannel; the result keeps c's opacity.
	 */
	private Color mixColors(Color c, Color original, Color newColor, Color other) {
		return Color.rgb(blendChannel(c.getRed(), original.getRed(), newColor.getRed(), other.getRed()),
				blendChannel(c.getGreen(), original.getGreen(), newColor.getGreen(), other.getGreen()),
				blendChannel(c.getBlue(), original.getBlue(), newColor.getBlue(), other.getBlue()),
				c.getOpacity());
	}
	
	// Maps the channel's position between other and origin onto the range between other and newColor
	private int blendChannel(double channel, double origin, double newColor, double other) {
		// Example: channel 0.5 lies halfway from other 0.0 to origin 1.0; with newColor 0.2 the
		// result is 0 + 0.5 * 0.2 = 0.1, which truncates to 25. When origin equals other the
		// division gives NaN or infinity: NaN falls back to the unchanged channel, and infinities
		// are clamped to 1 or 0 below.
		double newChannel = other + (channel - other)/(origin - other) * (newColor - other);
		if (Double.isNaN(newChannel)) {
			newChannel = channel;
		}
		if (newChannel > 1) {
			newChannel = 1;
		}
		if (newChannel < 0) {
			newChannel = 0;
		}
		return (int)(newChannel * 255);
	}
	
	/**
	 * Uses the same three-way split as replaceWithPercentageMix, but matching pixels get the solid
	 * replacementColor and border pixels get closestNeighbourColor; each write reapplies the
	 * pixel's opacity.
	 */
	private void replaceWithClosestNeighbour(WritableImage img, int imgWidth, int imgHeight, Color originalColor, Color replacementColor, Image fxOriginalImg, Image curImg, HashMap<String, Integer> colCount, int originalIsSource) {
		// Neighbours are read from the same image as the pixel itself.
		Image sampled = originalIsSource == 0 ? fxOriginalImg : curImg;
		for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				Color imgCol = null;
				if (originalIsSource == 0) {
					imgCol = fxOriginalImg.getPixelReader().getColor(x, y);
				} else {
					imgCol = curImg.getPixelReader().getColor(x, y);
				}
				double opacity = imgCol.getOpacity();
				if(opacity < 0.001) {
					// skip
				} else {
					if (sameRgb(imgCol, originalColor)) {
						img.getPixelWriter().setColor(x, y, Color.rgb((int)(replacementColor.getRed() * 255), (int)(replacementColor.getGreen() * 255), (int)(replacementColor.getBlue() * 255), opacity));
					} else if (hasMatchingNeighbour(x, y, originalColor, sampled)) {
						Color newColor = closestNeighbourColor(x, y, originalColor, sampled, colCount, replacementColor);
						img.getPixelWriter().setColor(x, y, Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), opacity));
					} else {
						img.getPixelWriter().setColor(x, y, fxOriginalImg.getPixelReader().getColor(x, y));
					}
				}
			}
		}
	}
	
	/**
	 * Scans the same 5-pixel row and column as mixPixelWithNeighbours. closestHor ends as the
	 * signed offset of the nearest matching pixel found in either the row or the column.
	 * otherColor is the most frequent non-matching neighbour, and closestHorPrev and
	 * closestVertPrev are updated whenever a row or column neighbour reaches or ties the best
	 * count so far. The starting value 100 means that nothing was found yet.
	 */
	private Color closestNeighbourColor(int x, int y, Color originalColor, Image curImg, HashMap<String, Integer> colCount, Color replacementColor) {
		int colCountInt = 0;
		Color otherColor = null;
		int closestHor = 100;
		int closestVert = 100;
		int closestHorPrev = 100;
		int closestVertPrev = 100;
		int imgWidth = (int)curImg.getWidth();
		int imgHeight = (int)curImg.getHeight();
		for (int i = 0; i < 11; i++) {
			int offset = i - 5;
			if ((x + offset < imgWidth) && (x + offset > -1)) {
				Color tempOtherColor = curImg.getPixelReader().getColor(x + offset, y);
				if (x + offset != x) {
					if(sameRgb(tempOtherColor, originalColor)) {
						if (Math.abs(offset) < Math.abs(closestHor)) {
							closestHor = offset;
						}
					} else {
						int tempColCount = 0;
						String tempKey = ((int)(tempOtherColor.getRed() * 255)) + "-" + ((int)(tempOtherColor.getGreen() * 255)) + "-" + ((int)(tempOtherColor.getBlue() * 255));
						if (colCount.containsKey(tempKey)) {
							tempColCount = colCount.get(tempKey);
						}
						if (tempColCount == colCountInt) {
							if (Math.abs(offset) < Math.abs(closestHorPrev)) {
								closestHorPrev = offset;
							}
						} else if (tempColCount > colCountInt) {
							otherColor = tempOtherColor;
							colCountInt = tempColCount;
							closestHorPrev = offset;
						}
					}
				}
			}
			
			if ((y + offset < imgHeight) && (y + offset > -1)) {
				Color tempOtherColor = curImg.getPixelReader().getColor(x, y + offset);
				if (y + offset != y) {
					if(sameRgb(tempOtherColor, originalColor)) {
						if (Math.abs(offset) < Math.abs(closestHor)) {
							closestHor = offset;
						}
					} else {
						int tempColCount = 0;
						String tempKey = ((int)(tempOtherColor.getRed() * 255)) + "-" + ((int)(tempOtherColor.getGreen() * 255)) + "-" + ((int)(tempOtherColor.getBlue() * 255));
						if (colCount.containsKey(tempKey)) {
							tempColCount = colCount.get(tempKey);
						}
						if (tempColCount == colCountInt) {
							if (Math.abs(offset) < Math.abs(closestVertPrev)) {
								closestVertPrev = offset;
							}
						} else if (tempColCount > colCountInt) {
							otherColor = tempOtherColor;
							colCountInt = tempColCount;
							closestVertPrev = offset;
						}
					}
				}
			}
		}
		
		
		// Takes the larger of the two candidate distances.
		int closest = Math.abs(Math.max(Math.abs(closestVertPrev), Math.abs(closestHorPrev)));
		
		int matchDistance = Math.abs(closestHor);
		
		// Weight given to the replacement color: an other color 3 pixels away with the match 1
		// pixel away gives 3 / (3 + 1) = 0.75. A match only on a diagonal leaves matchDistance at
		// 100, so 0.25 is used. No candidate in either axis forces 0.75, and this check runs last,
		// so it wins when both are 100.
		double mixPercentage = (double)closest/(closest + matchDistance);
		if (matchDistance == 100) {
			mixPercentage = 0.25;
		}
		if (closest == 100) {
			mixPercentage = 0.75;
		}
		
		// No non-matching neighbour with a nonzero count was found, so the solid replacement is
		// returned unmixed.
		if (otherColor == null) {
			return replacementColor;
		}
		return blendColors(replacementColor, otherColor, mixPercentage);
	}
	
	/**
	 * Linear mix with mixPercentage on the replacement side; the result is opaque, and callers
	 * reapply the pixel's opacity.
	 */
	private Color blendColors(Color replacementColor, Color otherColor, double mixPercentage) {
		return Color.rgb((int)((replacementColor.getRed() * mixPercentage + otherColor.getRed() * (1 - mixPercentage)) * 255),
				(int)((replacementColor.getGreen() * mixPercentage + otherColor.getGreen() * (1 - mixPercentage)) * 255),
				(int)((replacementColor.getBlue() * mixPercentage + otherColor.getBlue() * (1 - mixPercentage)) * 255));
	}

	/**
	 * True if any of the up to 8 pixels around (x, y), clipped at the edges, has the chosen RGB;
	 * opacity is not checked here.
	 */
	private boolean hasMatchingNeighbour(int x, int y, Color originalColor, Image curImg) {
		int size = 3;
		int pos = 1;
		int width = (int)curImg.getWidth();
		int height = (int)curImg.getHeight();
		for (int x1 = 0; x1 < size; x1++) {
			for (int y1 = 0; y1 < size; y1++) {
				int rX = x - pos + x1;
				int rY = y - pos + y1;
				if ((rX != x) || (rY != y)) {
					if ((rX >= 0) && (rX < width)) {
						if ((rY >= 0) && (rY < height)) {
							Color col = curImg.getPixelReader().getColor(rX, rY);
							if (sameRgb(col, originalColor)) {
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
	 * Compares channels truncated to 0..255, the same rounding used for the colCount keys; alpha
	 * is ignored.
	 */
	private boolean sameRgb(Color col, Color originalColor) {
		int red = (int)(col.getRed() * 255);
		int green = (int)(col.getGreen() * 255);
		int blue = (int)(col.getBlue() * 255);
		int redOther = (int)(originalColor.getRed() * 255);
		int greenOther = (int)(originalColor.getGreen() * 255);
		int blueOther = (int)(originalColor.getBlue() * 255);
		
		if ((red == redOther) &&
			(green == greenOther) &&
			(blue == blueOther)) {
			return true;
		}
		return false;
	}

	
	/**
	 * Unlike the blend methods, this writes every pixel and compares the raw channel doubles
	 * directly rather than through sameRgb, with no opacity threshold. Matching pixels get the
	 * gradient color with their own opacity, and the rest are copied from the snapshot.
	 */
	private void replaceWithGradient(WritableImage img, int imgWidth, int imgHeight, Color originalColor, Color replacementColor, Image fxOriginalImg, Image curImg, int originalIsSource) {
		for (int x = 0; x < imgWidth; x++) {
			for (int y = 0; y < imgHeight; y++) {
				Color imgCol = null;
				if (originalIsSource == 0) {
					imgCol = fxOriginalImg.getPixelReader().getColor(x, y);
				} else {
					imgCol = curImg.getPixelReader().getColor(x, y);
				}
				double opacity = imgCol.getOpacity();
				if ((imgCol.getRed() == originalColor.getRed()) &&  
					(imgCol.getBlue() == originalColor.getBlue()) &&
					(imgCol.getGreen() == originalColor.getGreen())) {
					Color newColor = gradientColor(x, y);
					img.getPixelWriter().setColor(x, y, Color.rgb((int)(newColor.getRed() * 255), (int)(newColor.getGreen() * 255), (int)(newColor.getBlue() * 255), opacity));
				} else {
					img.getPixelWriter().setColor(x, y, fxOriginalImg.getPixelReader().getColor(x, y));
				}
			}
		}
	}

	@Override
	public VBox createPanel() {
		// Ranks 1 to 9 for kI; the combo's initial item is built from the stored value.
		ArrayList<ChoiceItem> colorChoices = new ArrayList<ChoiceItem>();
		for(int x = 1; x < 10; x++) {
			colorChoices.add(new ChoiceItem(x, x + ""));
		}
		
		AdjustmentPanel panel = new AdjustmentPanel(3);
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentReplaceColor.replace_color_prefix"), true);
		// Each control follows the same pattern: store the chosen id or color under its key, then
		// notify the listener if there is one.
		panel.addComboBox(2, ChoiceItem.class, new ChoiceItem((int)this.getValue("kI"), ((int)this.getValue("kI")) + ""), colorChoices, option -> {
			setValue("kI", ((ChoiceItem)option).getId());
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		ArrayList<ChoiceItem> directionChoices = new ArrayList<ChoiceItem>();
		directionChoices.add(new ChoiceItem(1, Messages.getMessage("General.vertical")));
		directionChoices.add(new ChoiceItem(2, Messages.getMessage("General.horizontal")));
		directionChoices.add(new ChoiceItem(3, Messages.getMessage("General.diagonal")));
		
		panel.addComboBox(2, ChoiceItem.class, directionChoice((int)this.getValue("kT")), directionChoices, option -> {
			setValue("kT", ((ChoiceItem)option).getId());
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		panel.addLabel(2, "->", true);
		// kC is the gradient end and the solid replacement color; kC2 below is the gradient start.
		panel.addColorPicker(2, (int)this.getValue("kC"), option -> {
			setValue("kC", option);
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		panel.addColorPicker(3, (int)this.getValue("kC2"), option -> {
			setValue("kC2", option);
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		panel.nextRow();
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentReplaceColor.prefix_using_method"), false);
		ArrayList<ChoiceItem> methodChoices = new ArrayList<ChoiceItem>();
		methodChoices.add(new ChoiceItem(0, Messages.getMessage("ImageAdjustmentReplaceColor.method_quick")));
		methodChoices.add(new ChoiceItem(1, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour")));
		methodChoices.add(new ChoiceItem(2, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture")));
		panel.addComboBox(3, ChoiceItem.class, methodChoice((int)this.getValue("kM")), methodChoices, option -> {
			setValue("kM", ((ChoiceItem)option).getId());
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		
		panel.nextRow();
		panel.addLabel(1, Messages.getMessage("IconEdit.using_as_source"), false);
		
		ArrayList<ChoiceItem> sourceMethodChoices = new ArrayList<ChoiceItem>();
		sourceMethodChoices.add(new ChoiceItem(0, Messages.getMessage("IconEdit.apply_option_on_current_image_result")));
		sourceMethodChoices.add(new ChoiceItem(1, Messages.getMessage("IconEdit.apply_option_on_original_image")));
		panel.addComboBox(3, ChoiceItem.class, sourceChoice((int)this.getValue("kA")), sourceMethodChoices, option -> {
			setValue("kA", ((ChoiceItem)option).getId());
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		return panel;
	}
	
	/**
	 * Builds a fresh item for the stored id as the combo's initial selection; unknown values show
	 * the quick method, which apply also uses for them.
	 */
	private ChoiceItem methodChoice(int value) {
		ChoiceItem corresponding = null;
		if (value == 1) {
			corresponding = new ChoiceItem(1, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_closest_neighbour"));
		} else if (value == 2) {
			corresponding = new ChoiceItem(2, Messages.getMessage("ImageAdjustmentReplaceColor.method_complex_blend_percentage_mixture"));
		} else {
			corresponding = new ChoiceItem(0, Messages.getMessage("ImageAdjustmentReplaceColor.method_quick"));
		}
		return corresponding;
	}

	/**
	 * Any value other than 0 shows item 1.
	 */
	private ChoiceItem sourceChoice(int value) {
		ChoiceItem corresponding = null;
		if (value == 0) {
			corresponding = new ChoiceItem(0, Messages.getMessage("IconEdit.apply_option_on_current_image_result"));
		} else {
			corresponding = new ChoiceItem(1, Messages.getMessage("IconEdit.apply_option_on_original_image"));
		}
		return corresponding;
	}

	/**
	 * Unknown values show vertical, which matches gradientColor's default.
	 */
	private ChoiceItem directionChoice(int value) {
		ChoiceItem corresponding = null;
		switch(value) {
			case 2:
				corresponding = new ChoiceItem(2, Messages.getMessage("General.horizontal"));
				break;
			case 3:
				corresponding = new ChoiceItem(3, Messages.getMessage("General.diagonal"));
				break;
			default:
				corresponding = new ChoiceItem(1, Messages.getMessage("General.vertical"));
				break;
		}

		return corresponding;
	}

}
