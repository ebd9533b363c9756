package app.core.actions;

import java.util.Comparator;

/**
 * Comparator sorting actions by category and alphabetical order
 *
 */
class ActionRepository$1 implements Comparator<Action> {
	public int compareActions(Action f1, Action f2) {
		int diff = f1.getCategoryLabel().compareTo(f2.getCategoryLabel());
		if(diff == 0) {
			return f1.getName().compareTo(f2.getName());
		}
		return diff;
	}

	@Override
	public int compare(Action o1, Action o2) {
		return compareActions(o1, o2);
	}
}
