/*
 * Menu level number that DynamicVariable.isVisibleAt checks against its level flags.
 */
package app.core.variables;

public class MenuLevel {
	private int level = 0;

	public MenuLevel(int level) {
		super();
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

}
