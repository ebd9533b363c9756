/*
 * Describes one entry in the action catalogue: its display name, numeric category, the class that
 * carries it out, icon settings and sort order. It also holds the configured arguments and
 * key/value parameters, and can write them to JSON and read them back. toJson and fromJson must
 * agree on argument positions, because the variable and value lists are found again only by their
 * slot. getCategoryLabel, isAllowedIn and the comparison methods serve lists and menus.
 * isAllowedIn may build a plug-in instance from the stored args and params to decide where the
 * action may be placed.
 */
package app.core.actions;

import app.frames.Messages;
import app.plugin.PluginAction;
import app.plugin.PluginEventAction;
import app.plugin.PluginVariable;
import app.plugin.ValueEntry;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javafx.scene.image.ImageView;
import javafx.util.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actions sort by order first and then by name; the raw Comparable casts its argument to Action.
 */
public class Action implements Comparable {
	private String type;
	/**
	 * Numeric category id; getCategoryLabel turns it into a label and mapLegacyCategory converts
	 * old ids.
	 */
	private int category;
	private String categoryName;
	private String name;
	private Class<?> actionClass;
	private boolean iconOnly;
	private boolean iconVisible;
	private ImageView icon;
	/**
	 * Positional arguments, filled in by setArgs or fromJson; positions 11 and 12 may hold lists
	 * of plug-in variables and value entries.
	 */
	private Object[] args;
	private boolean isEvent = false;
	/**
	 * Ordered key/value pairs; addParam keeps keys unique, ignoring case.
	 */
	private ArrayList<Pair<String, Object>> params = new ArrayList<Pair<String, Object>>();
	/**
	 * Defaults to 100, so actions built with an explicit lower order sort ahead of those that keep
	 * the default.
	 */
	private int order = 100;

	/**
	 * actionClass must be non-null here, because its name is written unconditionally.
	 */
	public String toJson() {
		JSONObject ret = new JSONObject();
		ret.put("type", this.type);
		ret.put("cat", this.category);
		ret.put("catName", this.categoryName);
		ret.put("name", this.name);
		ret.put("class", this.actionClass.getName());
		ret.put("isEvent", this.isEvent);

		JSONArray jArr = new JSONArray();
		if (this.args != null) {
			// Each argument keeps its slot in the output array, so the positions match what
			// fromJson reads back.
			for (Object o : this.args) {
				if (o == null) {
					// A null argument is written as an empty string and so comes back from
					// fromJson as "" rather than null.
					jArr.put("");
				} else if (o instanceof Color) {
					// A Color is stored as its packed RGB int; fromJson returns that int, not a
					// Color.
					jArr.put(((Color) o).getRGB());
				} else if (o instanceof ArrayList<?>) {
					/* check if its a plug-in variable array or of value entries and encode them as JSON array strings */
					ArrayList<?> list = (ArrayList<?>) o;
					// An empty list is written as an empty array, so it keeps its slot: fromJson
					// finds the variable and value lists by position.
					if(list.size() > 0) {
						Object firstElement = list.get(0);
						if(firstElement instanceof PluginVariable) {
							@SuppressWarnings("unchecked")
							ArrayList<PluginVariable> prms = (ArrayList<PluginVariable>) o;
							JSONArray jArr2 = new JSONArray();
							for (PluginVariable pVariable : prms) {
								// Each variable is stored as a JSON string inside the array;
								// fromJson expects strings in that slot and parses each one back.
								jArr2.put(pVariable.toJson().toString());
							}
							jArr.put(jArr2);
						} else if(firstElement instanceof ValueEntry) {
							ArrayList<ValueEntry> prms = (ArrayList<ValueEntry>) o;
							JSONArray jArr2 = new JSONArray();
							for (ValueEntry pValue : prms) {
								jArr2.put(pValue.toJson().toString());
							}
							jArr.put(jArr2);
						}  else {
							// A list of any other element type is handed to the JSON library as it
							// is.
							jArr.put(o);
		                }
					} else {
						jArr.put(new JSONArray());
					}
				} else {
					jArr.put(o);
				}
			}
		}
		ret.put("args", jArr);

		// The "params" key is written only when at least one pair exists; fromJson treats a
		// missing key as no params.
		if (this.params.size() > 0) {
			JSONArray e = new JSONArray();
			for (Pair<String, Object> pair : this.params) {
				JSONObject p = new JSONObject();
				// Each pair becomes a one-key object, which preserves the list order that a single
				// JSON object would not.
				p.put((String) pair.getKey(), pair.getValue());
				e.put(p);
			}
			ret.put("params", e);
		}

		return ret.toString();
	}
	
	public static Action fromJson(String entry) {
		JSONObject obj = new JSONObject(entry);
		Class<?> clazz = null;
		try {
			// If the class cannot be loaded, the trace is printed and the action is still built
			// with a null actionClass.
			clazz = Class.forName(obj.optString("class"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		// The opt* getters give defaults for missing keys: empty strings, 0 and false.
		Action a = new Action(obj.optString("name"), obj.optInt("cat"), obj.optString("catName"), clazz, obj.optBoolean("isEvent"));
		a.setType(obj.optString("type"));
		
		JSONArray args = obj.optJSONArray("args");
		if(args != null) {
			ArrayList<Object> arg = new ArrayList<Object>();
			for (int i = 0; i < args.length(); i++) {
				/* check legacy variable entry in args */
				if(i == 11 && args.get(11) instanceof JSONArray) {
					JSONArray tmp = (JSONArray) args.get(11);
					if(tmp.length() > 0) {
						ArrayList<PluginVariable> var = new ArrayList<PluginVariable>();
						/* check for required entries */
						if(tmp.get(0) instanceof String) {
							/* we parse the JSON array strings into PlugIn variable objects */
							for (int j = 0; j < tmp.length(); j++) {
								var.add(PluginVariable.parse(new JSONObject((String) tmp.get(j))));
							}
						}
						arg.add(var);
					} else {
						arg.add(new ArrayList<PluginVariable>());
					}
				/* check legacy value entry in args */
				} else if(i == 12 && args.get(12) instanceof JSONArray) {
					JSONArray tmp = (JSONArray) args.get(12);
					if(tmp.length() > 0) {
						ArrayList<ValueEntry> var = new ArrayList<ValueEntry>();
						/* check for required entries */
						if(tmp.get(0) instanceof String) {
							/* we parse the JSON array strings into plug-in value objects */
							for (int j = 0; j < tmp.length(); j++) {
								var.add(ValueEntry.fromJson(new JSONObject((String) tmp.get(j))));
							}
						}
						arg.add(var);
					} else {
						arg.add(new ArrayList<ValueEntry>());
					}
				} else {
					// Every other slot keeps the raw JSON value, so numbers and strings come back
					// as JSON library types.
					arg.add(args.get(i));
				}
			}
			a.setArgs(arg.toArray());
		}
		
		JSONArray params = obj.optJSONArray("params");
		if(params != null) {
			for (int i = 0; i < params.length(); i++) {
				JSONObject obj2 = params.getJSONObject(i);
				// Only the first key of each param object is read, matching the one-key objects
				// toJson writes.
				if(obj2 != null && obj2.keys().hasNext()) {
					String key = obj2.keys().next();
					a.addParam(key, obj2.get(key));
				}
			}
		}

		return a;
	}
	
	/**
	 * Sets the string type and leaves actionClass null. isAllowedIn then returns true without
	 * further checks.
	 */
	public Action(String name, int actionCat, String type) {
		super();
		this.type = type;
		this.name = name;
		this.category = actionCat;
	}

	public Action(String name, int actionCat, Class<?> type) {
		super();
		this.actionClass = type;
		this.name = name;
		this.category = actionCat;
	}

	public Action(String name, int actionCat, Class<?> actionClass, int order) {
		super();
		this.actionClass = actionClass;
		this.name = name;
		this.category = actionCat;
		this.order = order;
	}

	public Action(String name, int actionCat, String categoryName, Class<?> type, boolean isEvent) {
		super();
		this.actionClass = type;
		this.name = name;
		this.category = actionCat;
		this.categoryName = categoryName;
		this.isEvent = isEvent;
	}

	public Action(String name, int actionCat, Class<?> type, boolean isEvent) {
		super();
		this.actionClass = type;
		this.name = name;
		this.category = actionCat;
		this.isEvent = isEvent;
	}
	
	/**
	 * Marks the action as icon-only and leaves iconVisible false.
	 */
	public Action(String name, int actionCat, ImageView icon) {
		super();
		this.iconOnly = true;
		this.name = name;
		this.category = actionCat;
		this.icon = icon;
	}
	
	/**
	 * doVisible picks exactly one of the two icon flags. For example, true gives iconVisible=true
	 * and iconOnly=false.
	 */
	public Action(String name, int actionCat, ImageView icon, boolean doVisible) {
		super();
		this.iconVisible = doVisible;
		this.iconOnly = !doVisible;
		this.name = name;
		this.category = actionCat;
		this.icon = icon;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public int getCategory() {
		return this.category;
	}

	public String getName() {
		return this.name;
	}

	public boolean isIconOnly() {
		return this.iconOnly;
	}

	public ImageView getIcon() {
		return this.icon;
	}

	public Class<?> getActionClass() {
		return this.actionClass;
	}

	public Object[] getArgs() {
		return this.args;
	}
	
	public void setArgs(Object[] arguments) {
		this.args = arguments;
	}

	public boolean isEvent() {
		return this.isEvent;
	}
	
	public void setEvent(boolean isEvent) {
		this.isEvent = isEvent;
	}

	/**
	 * Known ids map to message keys. Any other id is labelled as a plug-in, using categoryName
	 * when it has text and otherwise the number. For example, category 3 with no name gives
	 * "Plug-in (3)".
	 */
	public String getCategoryLabel() {
		String output = "";

		switch (this.category) {
		case 5:
			output = Messages.getMessage("ActionCat.utility");
			break;
		case 4:
			output = Messages.getMessage("ActionCat.media");
			break;
		case 8:
			output = Messages.getMessage("ActionCat.xsplit");
			break;
		case 6:
			output = Messages.getMessage("ActionCat.obs");
			break;
		case 2:
			output = Messages.getMessage("ActionCat.nav");
			break;
		case 11:
			output = Messages.getMessage("ActionCat.twitch");
			break;
		case 7:
			output = Messages.getMessage("ActionCat.slobs");
			break;
		case 16:
			output = Messages.getMessage("ActionCat.file");
			break;
		case 12:
			output = Messages.getMessage("ActionCat.logic");
			break;
		case 17:
			output = Messages.getMessage("ActionCat.states");
			break;
		case 19:
			output = Messages.getMessage("ActionCat.photoshop");
			break;
		case 18:
			output = Messages.getMessage("ActionCat.melnolor");
			break;
		case 20:
			output = Messages.getMessage("ActionCat.lightroom");
			break;
		default:
			if(this.categoryName == null || this.categoryName.trim().isEmpty()) {
				output = "Plug-in (" + this.category + ")";
			} else {
				output = "Plug-in (" + this.categoryName + ")";
			}
			break;
		}

		return output;
	}
	
	@Override
	public String toString() {
		// Combines the category label and name, for example "Plug-in (3) - Foo".
		return getCategoryLabel() + " - " + this.name;
	}

	/**
	 * Maps a legacy category id to the current action category.
	 *
	 * @param previousCat legacy category id
	 * @return category for current implementation
	 */
	public static int mapLegacyCategory(int previousCat) {
		// Ids not listed are returned unchanged; for example, 13 stays 13. Both 14 and 19 map to
		// 18, so the mapping cannot be reversed for those.
		int category = previousCat;
		switch(previousCat) {
		case 5:
			category = 1;
			break;
		case 3:
			category = 2;
			break;
		case 11:
			category = 4;
			break;
		case 9:
			category = 6;
			break;
		case 20:
			category = 7;
			break;
		case 10:
			category = 11;
			break;
		case 0:
			category = 12;
			break;
		case 17:
			category = 13;
			break;
		case 19:
			category = 18;
			break;
		case 4:
			category = 3;
			break;
		case 18:
			category = 8;
			break;
		case 6:
			category = 16;
			break;
		case 7:
			category = 19;
			break;
		case 2:
			category = 5;
			break;
		case 1:
			category = 17;
			break;
		case 16:
			category = 14;
			break;
		case 14:
			category = 18;
			break;
		case 12:
			category = 15;
			break;
		case 8:
			category = 10;
			break;
		case 15:
			category = 20;
			break;
		}
		return category;
	}
	
	public boolean isIconVisible() {
		return iconVisible;
	}

	/**
	 * Returns true when actionClass is null, and also when every check below fails or throws.
	 */
	public boolean isAllowedIn(int actionCat) {
		if(this.actionClass != null) {
			try {
				@SuppressWarnings("unchecked")
				HashSet<Integer> result = (HashSet<Integer>) this.actionClass.getField("IS_ALLOWED_IN").get(new HashSet<Integer>());
				if(result != null && result.contains(actionCat)) {
					return true;
				}
				return false;
			} catch (NoSuchFieldException e) {
				// Plug-in classes are expected to lack the field, so the message is printed only
				// for other classes.
				if(this.actionClass != PluginAction.class && this.actionClass != PluginEventAction.class) {
					System.err.println("Still an action that has no information about where it is allowed = " + this.name);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if(this.actionClass == PluginAction.class) {
				try {
					// Builds a fresh plug-in instance and fills it from this action's args and
					// params, so the answer depends on the stored configuration. Category 2 asks
					// isOnHoldReady, category 6 needs a connector that is not an event, and every
					// other category asks isAction.
					PluginAction action = (PluginAction) this.actionClass.getConstructor().newInstance(new Object[] {});
					ActionBuilder.populateAction(action, this.args, this.params);
					switch(actionCat) {
					case 2:
						return action.isOnHoldReady();
					case 6:
						if(action.isConnector() && !action.isEvent()) {
							return true;
						}
						return false;
					default:
						return action.isAction();
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			if(this.actionClass == PluginEventAction.class) {
				try {
					// The populated event instance is not consulted; plug-in events are allowed
					// only in categories 0, 1 and 3.
					ActionBuilder.populatePluginAction((PluginEventAction) this.actionClass.getConstructor().newInstance(new Object[] {}), this.args);
					if(actionCat == 0  || actionCat == 1  || actionCat == 3) {
						return true;
					}
					return false;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return true;
	}

	/**
	 * Removes every existing pair whose key matches, ignoring case, before appending. Re-adding
	 * "Key" after "key" therefore leaves one pair, now at the end of the list.
	 */
	public void addParam(String key, Object value) {
		Iterator<Pair<String, Object>> iter = this.params.iterator();
		while(iter.hasNext()) {
			if(iter.next().getKey().equalsIgnoreCase(key)) {
				iter.remove();
			}
		}
		this.params.add(new Pair<String, Object>(key, value));
	}

	/**
	 * Returns the live list, so changes by the caller affect this action and its JSON output.
	 */
	public ArrayList<Pair<String, Object>> getParams() {
		return this.params;
	}

	public void setParams(ArrayList<Pair<String, Object>> params) {
		this.params = params;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	/**
	 * Lower order comes first; equal orders fall back to name order. For example, order 50 sorts
	 * before 100, and two actions at 100 sort "Alpha" before "Beta".
	 */
	public int compareWith(Action o) {
		int diff = Integer.compare(this.order, o.getOrder());
		if(diff != 0) {
			return diff;
		}
		return this.name.compareTo(o.getName());
	}

	@Override
	public int compareTo(Object o) {
		return compareWith((Action) o);
	}
}
