package app.core.model4;

import java.util.List;

/**
 * Model object binding a numeric id to a name (the key sent to integrations) and a label (the
 * text shown in lists).
 */
public class IdItem {

	private int id = -1;
	private String name = "";
	private String label = "";

	public IdItem(int id, String name, String label) {
		this.id = id;
		this.name = name;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns null if no item has the id.
	 */
	public static IdItem findById(int id, List<IdItem> items) {
		for (IdItem item : items) {
			if (item.getId() == id) { return item; }
		}
		return null;
	}

	/**
	 * Returns an empty name if no item has the id.
	 */
	public static String getNameById(int id, List<IdItem> items) {
		IdItem item = findById(id, items);
		return item == null ? "" : item.getName();
	}
}
