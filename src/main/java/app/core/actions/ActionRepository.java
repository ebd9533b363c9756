package app.core.actions;

import app.core.model4.ObservableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Reads the action catalogue that ActionManager builds: the category names a user can hide and
 * flat, sorted lists of the actions offered in a mode.
 */
public class ActionRepository {

	/**
	 * One enabled item per category below the top-level ones, built-in and plug-in alike, for the
	 * category visibility filter of the given mode.
	 */
	public static ArrayList<ObservableItem> getItemsForCategory(int mode) {
		ArrayList<ObservableItem> items = new ArrayList<>();
		for (CategoryNode top : ActionManager.getInstance().getCategories()) {
			for (CategoryNode node : top.getChildren()) {
				ArrayList<Action> actions = new ArrayList<>();
				node.collectActions(actions, "", mode);
				if (actions.size() > 0) {
					items.add(new ObservableItem(node.getName(), true));
				}
			}
		}
		return items;
	}

	/**
	 * All actions offered in the given mode whose name or category name contains the query, in one
	 * node, sorted by category label and name.
	 */
	public static CategoryNode forCategory(int mode, String query) {
		CategoryNode result = new CategoryNode();
		result.setName(query);
		for (CategoryNode top : ActionManager.getInstance().getCategories()) {
			top.collectActions(result.getActions(), query, mode);
		}
		Collections.sort(result.getActions(), new ActionComparator());
		return result;
	}

	/**
	 * Comparator sorting actions by category and alphabetical order
	 *
	 */
	static class ActionComparator implements Comparator<Action> {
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
}
