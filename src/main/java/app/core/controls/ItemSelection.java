/*
 * Pairs a list of actions with a list of integer indexes, keeping both lists as passed; only the
 * actions are exposed.
 */
package app.core.controls;

import app.core.actions.Action;

import java.util.ArrayList;

public class ItemSelection {
	private ArrayList<Action> items = new ArrayList<>();
	private ArrayList<Integer> indexes = new ArrayList<>();

	public ItemSelection(ArrayList<Integer> indexes, ArrayList<Action> items) {
		this.items = items;
		this.indexes = indexes;
	}
	
	public ArrayList<Action> getItems() {
		return items;
	}

}
