/*
 * Process-wide registry of dynamic variables kept in three group trees: built-in root groups,
 * plugin groups and local-state groups. The first getInstance call creates it and runs initialize,
 * which invokes the subsystems' registration hooks and republishes plugins. resolveText
 * substitutes in a fixed order: $local{…} tags from the supplied map, then $local2{…{…}}
 * structured tags, then plugin tokens, then root tokens. The populate methods turn the same trees
 * into JavaFX context menus, and the find methods pick a tree by token prefix or search them in
 * turn.
 */
package app.core.variables;

import app.core.controls.DynamicTexts;
import app.core.log.Logger;
import app.core.model4.DataStructure;
import app.core.model4.StringMap;
import app.core.state.LocalStates;
import app.folders.menu.ValueManager;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.obs2.ObsManager;
import app.photoshop.ActionSender;
import app.plugin.Plugin;
import app.plugin.PluginManager;
import app.resource.tree.StreamlabsController;
import app.twitch.TwitchApi;
import app.xsplit.XSplitController;

import java.util.ArrayList;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

public class StateRegistry {

	/**
	 * Container nodes whose subgroups and direct items are listed in menus; the containers' own
	 * names never appear.
	 */
	Group rootGroup = new Group("root");
	Group pluginGroup = new Group("pluginRoot");
	Group localGroup = new Group("localRoot");

	private static StateRegistry instance;

	private StateRegistry() {
	};

	/**
	 * instance is assigned before initialize runs, so a nested getInstance call made during
	 * initialization returns it without initializing again. initialize itself runs outside the
	 * lock.
	 */
	public static StateRegistry getInstance() {
		if (instance == null) {
			synchronized (StateRegistry.class) {
				if (instance == null) {
					instance = new StateRegistry();
				}
			}

			if (instance != null) {
				instance.initialize();
			}
		}
		return instance;

	}

	private void initialize() {
		LocalStates.getInstance();
		ObsManager.registerStateDefinitions();
		StreamlabsController.registerStates();
		ActionSender.registerActions();
		LightroomConnector.registerPlugin();
		TwitchApi.registerStates();
		XSplitController.registerActions();
		DynamicTexts.registerBuiltins();
		ValueManager.getInstance().addStatesCategory();
		
		// Plugin republishing runs after every built-in hook above.
		PluginManager.getInstance().republishAll();
	}

	/**
	 * A name already present, ignoring case, is rejected and logged. replaceRootGroup instead
	 * removes the old group and appends the new one, moving it to the last menu position.
	 */
	public void registerRootGroup(Group group) {
		if (!this.rootGroup.containsSubgroup(group.getName())) {
			this.rootGroup.addSubgroup(group);
		} else {
			Logger.getInstance().logError("State System",
					"Cannot register the group '" + group.getName() + "' because it is already registered.");
		}
	}

	public void replaceRootGroup(Group group) {
		if (this.rootGroup.containsSubgroup(group.getName())) {
			this.rootGroup.removeSubgroup(group.getName());
		}

		this.rootGroup.addSubgroup(group);
	}

	public void registerPluginGroup(Group group) {
		if (!this.pluginGroup.containsSubgroup(group.getName())) {
			this.pluginGroup.addSubgroup(group);
		} else {
			Logger.getInstance().logError("Plugin System",
					"Cannot register the plug-in group '" + group.getName() + "' because it is already registered.");
		}
	}

	public void registerLocalGroup(Group group) {
		if (!this.localGroup.containsSubgroup(group.getName())) {
			this.localGroup.addSubgroup(group);
		} else {
			Logger.getInstance().logError("State System",
					"Cannot register the local group '" + group.getName() + "' because it is already registered.");
		}
	}

	public void replacePluginGroup(Group group) {
		if (this.pluginGroup.containsSubgroup(group.getName())) {
			this.pluginGroup.removeSubgroup(group.getName());
		}

		this.pluginGroup.addSubgroup(group);
	}

	public void clearPluginGroups() {
		this.pluginGroup.clear();
	}

	/**
	 * A $local{ tag runs from its prefix to the first closing brace and is looked up by full tag,
	 * then by bare name, so "Hi $local{user}" with map user=Ann becomes "Hi Ann". A value equal to
	 * its own tag becomes "-" so the search does not find it again, a missing value deletes the
	 * tag, and replace swaps every copy at once.
	 */
	public String resolveText(String value, StringMap localStates) {
		String output = value;

		// With a null map, both kinds of local tag stay in the text.
		if (output.contains("$local{") && localStates != null) {
			int pos = output.indexOf("$local{");
			while (pos > -1) {
				int end = output.indexOf("}", pos);
				if (end > -1) {
					String tag = output.substring(pos, end + 1);
					String stateValue = localStates.get(tag);
					if (stateValue == null) {
						stateValue = localStates.get(tag.replace("$local{", "").replace("}", ""));
					}

					if (stateValue != null) {
						if (tag.equalsIgnoreCase(stateValue)) {
							output = output.replace(tag, "-");
						} else {
							output = output.replace(tag, stateValue);
						}

					} else {
						output = output.replace(tag, "");
					}

				} else {
					break;
				}
				// continue search
				pos = output.indexOf("$local{", pos);
			}
		}

		// A $local2 tag ends at the first "}}", but substring keeps only one of those braces,
		// which is why "}" is appended again later. For "$local2{Foo{a.b}}", the type is Foo, the
		// argument a.b, the lookup key "$local2{Foo{}}", and the result is path a.b of the stored
		// DataStructure, or "NOT FOUND".
		if (output.contains("$local2{") && localStates != null) {
			int pos = output.indexOf("$local2{");
			while (pos > -1) {
				int end = output.indexOf("}}", pos);
				if (end > -1) {
					String tag = output.substring(pos, end + 1);

					String type = extractName(tag);
					switch (type) {
					// Twitch poll choices and prediction outcomes are resolved by TwitchApi from
					// the map and the index.
					case "TwitchPollChoices": {
						String index = extractArgument(tag, type);
						String stateValue = TwitchApi.resolveLocalObject(localStates, type, index);
						output = output.replace("$local2{TwitchPollChoices{" + index + "}}", stateValue);
						break;
					}
					case "TwitchPredictionOutcomes": {
						String index = extractArgument(tag, type);
						String stateValue = TwitchApi.resolveLocalObject(localStates, type, index);
						output = output.replace("$local2{TwitchPredictionOutcomes{" + index + "}}", stateValue);
						break;
					}
					default:
						String index = extractArgument(tag, type);

						String searchIndex = tag + "}";
						searchIndex = searchIndex.replace(index, "");
						String stateValue = localStates.get(searchIndex);

						String resolved = "NOT FOUND";

						if (stateValue != null && !stateValue.isBlank()) {
							try {
								DataStructure structure = DataStructure.parse(stateValue);
								if (structure != null) {
									resolved = structure.getPathValue(index);
								}
							} catch (Exception e) {
								System.err.println("Error processing local plugin object: " + e.getMessage());
							}
						}
						output = output.replace(tag + "}", resolved);
					}

				} else {
					break;
				}
				// continue search
				pos = output.indexOf("$local2{", pos + 1);
			}
		}
		// Plugin tokens are processed only when the plugin prefix occurs; root tokens are always
		// processed, last.
		if (output.contains(Plugin.VALUE_PREFIX)) {
			output = pluginGroup.replaceText(output);

		}

		output = rootGroup.replaceText(output);
		return output;
	}

	/**
	 * Strips the prefix, the type name and all braces, e.g. "$local2{Foo{a.b}" with type Foo gives
	 * a.b.
	 */
	private String extractArgument(String tag, String type) {
		return tag.replace("$local2{", "").replace(type, "").replace("{", "").replace("}", "");
	}

	// Returns the type name between "$local2{" and the next "{"
	private String extractName(String tag) {
		String tmp = tag.replace("$local2{", "");
		int pos = tmp.indexOf("{");
		if (pos > -1) {
			return tmp.substring(0, pos);
		}
		return "";

	}

	/**
	 * Menu order: a disabled internal header; then, if showLocal, a locals submenu (registered
	 * local subgroups, a separator and the altLocalVars groups) followed by a separator; then root
	 * entries, an external header and plugin entries. Changed plugins are republished before the
	 * plugin tree is read. Only the local tree's subgroups appear here, while populateLocalMenu
	 * also lists its direct items.
	 */
	public void populateMenu(MenuLevel menuLevel, ContextMenu menu, OptionClickListener listener, boolean showLocal,
			ArrayList<Group> altLocalVars) {

		menu.getItems().add(createHeader(Messages.getMessage("TextFieldWithTag.title_internal_dynamic_text")));

		if (showLocal) {
			Menu localsRootMenu = new Menu(Messages.getMessage("LocalStates.menu_group_name"));
			for (Group g : this.localGroup.getSubgroups()) {
				Menu subMenu = new Menu(g.getName());
				if (g.populateMenu(subMenu, listener, menuLevel)) {
					localsRootMenu.getItems().add(subMenu);
				}
			}
			if (altLocalVars != null) {
				localsRootMenu.getItems().add(new SeparatorMenuItem());
				for (Group g : altLocalVars) {
					Menu subMenu = new Menu(g.getName());
					if (g.populateMenu(subMenu, listener, menuLevel)) {
						localsRootMenu.getItems().add(subMenu);
					}
				}
			}
			menu.getItems().add(localsRootMenu);
			menu.getItems().add(new SeparatorMenuItem());
		}

		addGroupItems(menuLevel, menu, this.rootGroup, listener);

		// external
		menu.getItems().add(createHeader(Messages.getMessage("TextFieldWithTag.title_external_dynamic_text")));

		if (PluginManager.getInstance().isAnyPluginChanged()) {
			PluginManager.getInstance().publishPlugins();
		}

		addGroupItems(menuLevel, menu, this.pluginGroup, listener);

	}

	public void populateRootMenu(MenuLevel menuLevel, ContextMenu menu, OptionClickListener listener) {
		addGroupItems(menuLevel, menu, this.rootGroup, listener);
	}

	public void populateLocalMenu(MenuLevel menuLevel, ContextMenu menu, OptionClickListener listener) {
		Menu localsRootMenu = new Menu(Messages.getMessage("LocalStates.menu_group_name"));
		for (Group g : this.localGroup.getSubgroups()) {
			Menu subMenu = new Menu(g.getName());
			if (g.populateMenu(subMenu, listener, menuLevel)) {
				localsRootMenu.getItems().add(subMenu);
			}
		}
		for (DynamicVariable v : this.localGroup.getItems()) {
			if (v.isVisibleAt(menuLevel)) {
				localsRootMenu.getItems().add(v.toMenuItem(listener));
			}
		}
		menu.getItems().add(localsRootMenu);
	}

	public void populatePluginMenu(MenuLevel menuLevel, ContextMenu menu, OptionClickListener listener) {
		addGroupItems(menuLevel, menu, this.pluginGroup, listener);
	}

	public void addOption(ContextMenu menu, OptionClickListener listener, DynamicVariable item) {
		menu.getItems().add(item.toMenuItem(listener));
	}

	/**
	 * Disabled upper-case item that serves as an unclickable section title.
	 */
	private MenuItem createHeader(String title) {
		MenuItem item = new MenuItem();
		item.setText(title.toUpperCase());
		item.setDisable(true);
		return item;
	}

	/**
	 * Subgroups become submenus only when non-empty; the tree's direct items visible at this level
	 * are added flat at the top.
	 */
	private void addGroupItems(MenuLevel menuLevel, ContextMenu menu, Group root, OptionClickListener listener) {
		for (Group g : root.getSubgroups()) {
			Menu subMenu = new Menu(g.getName());
			if (g.populateMenu(subMenu, listener, menuLevel)) {
				menu.getItems().add(subMenu);
			}
		}
		for (DynamicVariable v : root.getItems()) {
			if (v.isVisibleAt(menuLevel)) {
				menu.getItems().add(v.toMenuItem(listener));
			}
		}
	}

	/**
	 * Tokens containing the plugin prefix anywhere go to the plugin tree, tokens starting with
	 * $local{ go to the local tree, and all others go to the root tree; only that one tree is
	 * searched.
	 */
	public DynamicVariable findState(String token) {
		if (token.contains(Plugin.VALUE_PREFIX)) {
			return pluginGroup.findStateByToken(token);
		} else if (token.startsWith("$local{")) {
			return localGroup.findStateByToken(token);

		} else {
			return rootGroup.findStateByToken(token);
		}
	}

	/**
	 * Search order is the shared buttonState, then the root, local and plugin trees; the first hit
	 * wins, so an id present in several trees resolves to the root one.
	 */
	public DynamicVariable findStateById(String id) {
		if (id.equalsIgnoreCase(DynamicVariable.buttonState.getId())) {
			return DynamicVariable.buttonState;
		}
		DynamicVariable val = rootGroup.findStateById(id);
		if (val == null) {
			val = localGroup.findStateById(id);
		}

		if (val == null) {
			val = pluginGroup.findStateById(id);
		}

		return val;
	}

	public Group getLocalGroup() {
		return this.localGroup;
	}

}
