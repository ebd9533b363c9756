/*
 * Holds an event or action entry: category, title, text and level, plus an optional grid position,
 * a reference type and a description. The three name getters turn the numeric category and
 * reference type into localized labels through Messages, returning Unknown for any code outside
 * their cases.
 */
package app.core.model4;

import app.frames.Messages;

public class EventData {

	// Main data
	// ==========================================================
	private int category;
	/**
	 * Has no default, so getTitle returns null until setTitle is called.
	 */
	private String title;
	private String subtitle = "";
	private String text = "";
	private int level = 0;
	
	// Optionals and extras
	// =========================================================
	private Coordinate position = null;
	/**
	 * One code drives both getReferenceTypeName (cases 1 and 2) and getActionTypeName (cases 1 to
	 * 4); the default 0 gives Unknown from both.
	 */
	private int referenceType = 0;
	private String description = "";
	
	public void setReferenceType(int referenceType) {
		this.referenceType = referenceType;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public Coordinate getPosition() {
		return position;
	}
	/**
	 * Replaces the position with a new Coordinate, so one returned earlier by getPosition is not
	 * changed.
	 */
	public void setPosition(int x, int y) {
		this.position = new Coordinate(x, y);
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the description attached to this event.
	 * @return Description of the event
	 */
	public String getDescription() {
		return description;
	}

	/** 
	 * Sets the description of the event or action.
	 * @param description - Description of the event
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Example: referenceType 3 yields Unknown here but the button label from getActionTypeName.
	 */
	public String getReferenceTypeName() {
		switch (referenceType) {
			case 1:
				return Messages.getMessage("Values.reference_code");
			case 2:
				return Messages.getMessage("Values.reference_direct");
		}
		return "Unknown";
	}

	public String getActionTypeName() {
		switch (referenceType) {
			case 1:
				return Messages.getMessage("General.action");
			case 2:
				return Messages.getMessage("General.event");
			case 3:
				return Messages.getMessage("General.button");
			case 4:
				return Messages.getMessage("General.page");
		}
		return "Unknown";
	}

	public String getCategoryName() {
		switch (category) {
			case 1:
				return Messages.getMessage("General.page");
			case 2:
				return Messages.getMessage("General.flow");
			case 3:
				return Messages.getMessage("General.global_event");
		}
		return "Unknown";
	}
}
