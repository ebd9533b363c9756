/*
 * Works out the nested boxes used to draw a page for a given area: an outer margin, a bordered box
 * with padding, and an inner content area, each derived from the area's width. The constructor
 * remembers the full area and computes the boxes; resize recomputes them for a smaller area
 * centred in that full area. fitToImage then shrinks the content area to an image's aspect ratio
 * and rebuilds the outer box and scale around it.
 */
package app.options;

import app.util.RuntimeState;

public class PageLayout {

	private int screenWidth=1;
	private int screenHeight=1;
	private int outerMargin=0;
	private int padding=10;
	private int borderThickness=2;
	private int outerWidth = 1;
	private int outerHeight = 1;
	private int innerWidth = 1;
	private int innerHeight = 1;
	private int scaledValue = 0;
	private int offsetX=0;
	private int offsetY=0;
	private int gap=10;
	private double scale=1;
	private int zoomLevel=0;
	private int panOffset=0;
	/**
	 * Set only by the constructor; resize centres smaller areas within this size.
	 */
	private int totalWidth=1;
	private int totalHeight=1;
	private int left=0;
	private int top=0;

	public PageLayout(double width, double height, int reference) {
		this.totalWidth = (int) width;
		this.totalHeight = (int) height;
		compute(width, height, reference);
	}

	/**
	 * Recomputes every box for a smaller area, placed in the middle of the total area given to
	 * the constructor.
	 */
	public void resize(int width, int height, int reference) {
		// For example, a total of 1200 by 800 resized to 1000 by 600 gives left 100 and top 100.
		compute(width, height, reference);
		this.left = (totalWidth - width) / 2;
		this.top = (totalHeight - height) / 2;
	}

	private void compute(double width, double height, int reference) {
		this.screenWidth = (int) width;
		this.screenHeight = (int)height;
		this.borderThickness = 2;
		// Padding is 3% and margin 2% of the width; for 1000 by 600 that gives padding 30 and
		// margin 20, outer 960 by 560, inner 896 by 496, gap 28.
		this.padding= (int) (width*0.03);
		this.outerMargin= (int)(width*.02);
		outerWidth = screenWidth - (2 *outerMargin);
		outerHeight = screenHeight - (2*outerMargin);
		innerWidth=outerWidth - (2*padding) - 2*borderThickness  ;
		innerHeight=outerHeight - (2*padding) - 2*borderThickness ;
		this.gap=(int) (outerWidth*0.03);

		// Scale is one hundredth of the smaller inner side, 4.96 for the example above, and the
		// scaled value is the reference times that, truncated: 49 for a reference of 10.
		scale=0.01 * Math.min(innerHeight, innerWidth);
		
		scaledValue=(int) (reference*scale);
	}

	public double getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getOuterMargin() {
		return outerMargin;
	}

	public int getPadding() {
		return padding;
	}

	public int getBorderThickness() {
		return borderThickness;
	}

	public int getOuterWidth() {
		return outerWidth;
	}

	public int getOuterHeight() {
		return outerHeight;
	}

	public int getInnerWidth() {
		return innerWidth;
	}

	public int getInnerHeight() {
		return innerHeight;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public int getGap() {
		return gap;
	}

	public float getScale() {
		return (float) scale;
	}

	public double getScaledValue() {
		return scaledValue;
	}

	public void fitToImage(int imgWidth, int imgHeight, int reference) {
		// Negative sizes leave the layout and the stored device background size untouched.
		if(imgWidth < 0 || imgHeight < 0) {
			return;
		}
		RuntimeState.getInstance().setDeviceBackgroundWidth(imgWidth);
		RuntimeState.getInstance().setDeviceBackgroundHeight(imgHeight);

		// Fit to the inner width first, fall back to the inner height when the image is too tall
		double fitToWidth = getInnerWidth();
		double fitToHeight = (((double)getInnerWidth()/imgWidth)*imgHeight) ;
		
		offsetX = (int) ((getInnerHeight()-fitToHeight) / 2);
		offsetY = 0;

		// With an inner 896 by 496 and a 1600 by 900 image, the width fit needs 504 rows, so the
		// height fit is used: width 881, offsetY 7, offsetX 0.
		if(fitToHeight > getInnerHeight() ) {
			fitToHeight = getInnerHeight();
			fitToWidth =  (int)(((((double)getInnerHeight()/imgHeight)*imgWidth)) );
			offsetY = (int) ((getInnerWidth()-fitToWidth) / 2)  ;
			offsetX=0;
		}

		innerWidth= (int) fitToWidth;
		innerHeight= (int) fitToHeight;
		
		// The outer box grows back from the fitted content; in the example it becomes 945 by 560.
		outerWidth = innerWidth +  (2*padding) + 2*borderThickness ;
		outerHeight = innerHeight + (2*padding) + 2*borderThickness ;

		scale=0.01 * Math.min(innerHeight, innerWidth);
		scaledValue=(int) (reference*scale);
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}

	public void setPanOffset(int range) {
		panOffset=range;
	}
	
	public int getPanOffset()
	{
		return panOffset;
	}
	
	public int getTotalWidth() {
		return totalWidth;
	}

	public int getTotalHeight() {
		return totalHeight;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getMargin() {
		return outerMargin;
	}

	public int getBorderWidth() {
		return borderThickness;
	}

	public int getInnerPadding() {
		return padding;
	}

	public int getCornerRadius() {
		return padding;
	}

	public int getContentWidth() {
		return innerWidth;
	}

	public int getContentHeight() {
		return innerHeight;
	}

	/**
	 * The scaled reference, the border kept free inside the content area around the cells.
	 */
	public double getContentBorder() {
		return scaledValue;
	}

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
}
