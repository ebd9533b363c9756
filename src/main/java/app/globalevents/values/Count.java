package app.globalevents.values;

/**
 * Holds a single int count.
 */
public class Count {
	
	private int count;
	
	public Count(int count) {
		this.count = count;
	}
	
	public int getCount() {
		return count;
	}
	
}
