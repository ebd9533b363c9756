/*
 * Named tree node holding dynamic variables and nested groups, used both to substitute tokens in
 * text and to build JavaFX menus. Each recursive walk visits subgroups before the node's own
 * items. replaceText feeds the text through every subgroup, then every item. The find methods
 * return the first depth-first match or null, and populateMenu attaches a subgroup's submenu only
 * when it ends up non-empty.
 */
package app.core.variables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javafx.scene.control.Menu;

public class Group {
	private ArrayList<Group> subgroups = new ArrayList<Group>();
	private ArrayList<DynamicVariable> items = new ArrayList<DynamicVariable>();
	private String name = "Unknown Group";

	public Group(String groupName) {
		super();
		this.name = groupName;
	}

	public void addItem(DynamicVariable item) {
		if (items != null) {
			items.add(item);
		}
	}

	public void addSubgroup(Group subgroup) {
		if (subgroups != null) {
			subgroups.add(subgroup);
		}

	}

	public String getName() {
		return name;
	}

	public ArrayList<DynamicVariable> getItems() {
		return items;
	}

	public ArrayList<Group> getSubgroups() {
		return subgroups;
	}

	/**
	 * Names match ignoring case, so "OBS" and "obs" count as the same group.
	 */
	public boolean containsSubgroup(String groupName) {
		for (Group g : subgroups) {
			if (g.getName().equalsIgnoreCase(groupName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes only the first subgroup whose name matches, ignoring case.
	 */
	public void removeSubgroup(String name) {
		for (Iterator<Group> iterator = subgroups.iterator(); iterator.hasNext();) {
			Group g = iterator.next();
			if (g.getName().equalsIgnoreCase(name)) {
				iterator.remove();
				return;
			}
		}
	}

	/**
	 * Each replacement works on the output of the previous one, so order of subgroups and items
	 * decides which replacement sees which text.
	 */
	public String replaceText(String value) {
		String output = value;
		for (Group g : subgroups) {
			output = g.replaceText(output);
		}

		for (DynamicVariable p : this.items) {
			output = p.replaceToken(output);
		}

		return output;
	}

	/**
	 * Returns whether the menu holds any entry after filling, counting entries it already had. A
	 * group whose subgroups are empty and whose variables are all hidden at this level returns
	 * false, so its parent drops the submenu.
	 */
	public boolean populateMenu(Menu menu, OptionClickListener listener, MenuLevel menuLevel) {
		for (Group g : subgroups) {
			Menu subMenu = new Menu(g.getName());
			if (g.populateMenu(subMenu, listener, menuLevel)) {
				menu.getItems().add(subMenu);
			}
		}
		for (DynamicVariable v : items) {
			if (v.isVisibleAt(menuLevel)) {
				menu.getItems().add(v.toMenuItem(listener));
			}
		}

		if (menu.getItems().size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Tokens match ignoring case, and a hit in any subgroup wins over this node's own items.
	 */
	public DynamicVariable findStateByToken(String token) {
		DynamicVariable val = null;

		for (Group subgroup : this.getSubgroups()) {
			val = subgroup.findStateByToken(token);
			if (val != null) {
				return val;
			}
		}

		for (DynamicVariable v : this.getItems()) {
			if (v.getToken().equalsIgnoreCase(token)) {
				return v;
			}
		}

		return val;

	}

	public void clear() {
		this.subgroups.clear();
		this.items.clear();
	}

	public DynamicVariable findStateById(String id) {
		DynamicVariable val = null;

		for (Group subgroup : this.subgroups) {
			val = subgroup.findStateById(id);
			if (val != null) {
				return val;
			}
		}

		for (DynamicVariable v : this.getItems()) {
			if (v.getId().equalsIgnoreCase(id)) {
				return v;
			}
		}

		return val;
	}

	/**
	 * Labels match exactly and case-sensitively. Matched items come first, each part is sorted by
	 * label, and subgroups are untouched. Example: items C, A, B become C, A, B with
	 * prioritize("C"), and B, A, C with prioritize("B").
	 */
	public void prioritize(String... labels) {
		ArrayList<DynamicVariable> wanted = new ArrayList<DynamicVariable>();
		ArrayList<DynamicVariable> unwanted = new ArrayList<DynamicVariable>();

		// Split items into wanted and unwanted lists
		for (DynamicVariable item : items) {
			String itemLabel = item.getLabel();

			boolean matched = false;
			for (String label : labels) {
				if (itemLabel.equals(label)) {
					wanted.add(item);
					matched = true;
					break;
				}
			}

			if (!matched) {
				unwanted.add(item);
			}
		}

		Collections.sort(wanted, Comparator.comparing(DynamicVariable::getLabel));
		Collections.sort(unwanted, Comparator.comparing(DynamicVariable::getLabel));

		// Combine the lists (wanted first, unwanted later)
		items.clear();
		items.addAll(wanted);
		items.addAll(unwanted);
	}

}
