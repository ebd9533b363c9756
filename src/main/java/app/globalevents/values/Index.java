package app.globalevents.values;

/**
 * Holds a single int index.
 */
public class Index {
	
	private int index;
	
	public Index(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
}
