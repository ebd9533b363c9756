package app.core.model4;

import java.util.ArrayList;

/**
 * Model object for choice items to at least bind an object id to a string text.
 */
public class ChoiceItem {
	
	private int id = -1;
	private String label = "";

	public ChoiceItem(Integer objectId, String text) {
		id = objectId;
		label = text;
	}
	
	@Override
	public String toString() {
		return label;
	}

	/**
	 * Alters the label of the choice item
	 * @param label - New label
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	public int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Case-insensitive match; returns null if nothing matches.
	 */
	public static ChoiceItem findByLabel(ArrayList<ChoiceItem> choiceList, String objectLabel) {
		for (ChoiceItem item : choiceList) {
			if (item.getLabel().equalsIgnoreCase(objectLabel) ) { return item; }
		}
		return null;
	}

	/**
	 * Falls back to the first item when no id matches, so an empty list throws.
	 */
	public static ChoiceItem findById(int objectId, ArrayList<ChoiceItem> choiceList) {
		for (ChoiceItem item : choiceList) {
			if (item.getId() == objectId ) { return item; }
		}
		return choiceList.get(0);
	}
	
}
