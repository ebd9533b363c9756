/*
 * Holds the data for one tutorial bubble: its texts, its screen position, and the edge and spot
 * where its arrow goes. The defaults put it at (0, 0) with a top arrow at anchor 10.
 */
package app.tutorial;

import javafx.geometry.Point2D;

public class TutorialStep 
{
	// 1 = top
	// 2 = bottom
	// 3 = right side
	// 4 = left side
	
	private String title = "";
	private String description = "";
	/**
	 * Offset in px from the overlay's top-left corner; a negative x or y leaves the bubble at the
	 * overlay's default alignment, with no arrow.
	 */
	private Point2D position = new Point2D(0.0, 0.0);
	/**
	 * TutorialBubble draws a top arrow for 1, a left one for 3, a right one for 4, and none
	 * otherwise.
	 */
	private int side = 1;  // top, bottom, left or right
	/**
	 * 10, 11 or 12 place the arrow at the start, middle or end of its edge.
	 */
	private int anchor = 10; // top/left, center, bottom/right
	
	public TutorialStep() 
	{
	
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Point2D getPosition() {
		return position;
	}

	public void setPosition(Point2D position) {
		this.position = position;
	}

	public int getSide() {
		return side;
	}

	public void setSide(int side) {
		this.side = side;
	}
	
	public int getAnchor() {
		return anchor;
	}

	public void setAnchor(int anchor) {
		this.anchor = anchor;
	}
	
	
}
