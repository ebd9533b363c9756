package app.globalevents.values;

/**
 * Holds a level and an enabled flag; only the level has a getter.
 */
public class Priority2 {

	private int level = -1;
	private boolean enabled = false;
	
	public Priority2(int level, boolean enabled) {
		this.level = level;
		this.enabled = enabled;
	}
	
	public int getLevel() {
		return this.level;
	}
	
}
