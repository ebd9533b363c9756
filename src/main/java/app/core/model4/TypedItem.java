/*
 * The constructor sets kind, name and description, and only the tag can change afterwards,
 * starting at 0.
 */
package app.core.model4;

/**
 * Item with a kind, a name, a description and a tag.
 */
public class TypedItem {

	/**
	 * These constants are public but not final, so reassigning one changes what isArray, isObject
	 * and isLeaf match.
	 */
	public static int KIND_ARRAY = 1;
	public static int KIND_OBJECT = 2;
	public static int KIND_LEAF = 3;

	private int kind = KIND_LEAF;
	private String name = "Item";
	private String description = "";
	
	private int tag = 0;

	public TypedItem(int kind, String description, String name) {
		super();
		this.kind = kind;
		this.name = name;
		this.description = description;
	}
	
	public boolean isArray() {
		if (kind == KIND_ARRAY) {
			return true;
		}
		return false;
	}
	
	public boolean isObject() {
		if (kind == KIND_OBJECT) {
			return true;
		}
		return false;
	}
	
	public boolean isLeaf() {
		if (kind == KIND_LEAF) {
			return true;
		}
		return false;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public void setTag(int tagData) {
		tag = tagData;
	}
	
	public int getTag() {
		return tag;
	}
}
