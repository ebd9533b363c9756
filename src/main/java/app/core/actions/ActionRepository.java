package app.core.actions;

import app.core.model4.ObservableItem;

import java.util.ArrayList;
import java.util.Collections;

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
		Collections.sort(result.getActions(), new ActionRepository$1());
		return result;
	}
}
