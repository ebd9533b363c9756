package app.flow.browser;

import app.actions.ExecuteTemplateAction;
import app.action.handlers.ChangeButtonVisualsAction;
import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.model4.EventData;
import app.state.StateDef;
import app.util.FileCollector;
import app.util.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A named list of actions run in order. The id is -1 until it is set, and it is what
 * ExecuteTemplateAction entries use to refer to this flow.
 */
public class Flow {
	
	private int id=-1;
	private String name;
	private ArrayList<Action2> flowItems = new ArrayList<Action2>();
	
	public Flow() {
	
	}
	
	public Flow(int id, String name, ArrayList<Action2> flowItems) {
		this.id=id;
		this.name=name;
		this.flowItems=flowItems;
	}
	
	public String toString() {
		return this.name;
	}
	
	/**
	 * Keys that are absent leave the defaults, so a JSON with no "id" gives a flow with id -1 and
	 * a null name. Each item is rebuilt from its own JSON text by ActionFactory, in array order.
	 */
	public static Flow fromJson(JSONObject json) {
		Flow flow = new Flow();
		if(json.has("id")) 
			flow.setId(json.getInt("id"));
		if(json.has("name")) 
			flow.setName(json.getString("name"));
		if(json.has("flow")) {
			JSONArray items = json.getJSONArray("flow");
			if(items!=null) {		
				for(int k=0;k<items.length();k++) {
					flow.addFlowItem(ActionFactory.createAction(items.getJSONObject(k).toString()));
				}
			}
		} 
		return flow;
	}
	
	private void addFlowItem(Action2 flowItem) {
		this.flowItems.add(flowItem);
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("name", this.name);
		
		JSONArray actions = new JSONArray();
		for(Action2 action : this.flowItems) {
			actions.put(action.toJson());
		}
		json.put("flow", actions);
		return json;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public ArrayList<Action2> getFlowItems() {
		return flowItems;
	}

	public void setFlowItems(ArrayList<Action2> flowItems) {
		this.flowItems = flowItems;
	}

	/**
	 * Adds the flows referenced with an ExecuteTemplateAction to the specified list.
	 * This is a recursive method, so that every referenced flow (of a referenced flow etc) is added to the list.
	 * @param referencedFlows - the list the referenced flows are added to.
	 */
	public void addReferencedFlows(ArrayList<Flow> referencedFlows) {
		// The list is checked before each recursion, so a flow that refers back to one already
		// listed is not walked again and cycles end.
		for(Action2 action : this.flowItems) {
			if(action instanceof ExecuteTemplateAction) {
				boolean isInList = false;
				for(Flow fl : referencedFlows) {
					if(((ExecuteTemplateAction)action).getFlowId()==fl.getId()) {
						isInList = true;
						break;
					}
				}
				if(!isInList) {
					// A referenced id that does not exist in FlowManager is skipped.
					Flow flw = FlowManager.getInstance().findFlowById(((ExecuteTemplateAction) action).getFlowId());
					if(flw!=null) {
						referencedFlows.add(flw);
						flw.addReferencedFlows(referencedFlows);
					}
				}
			}
		}
	}

	/**
	 * Checks if the button icon is used by an item of this flow.
	 * @param iconPath - the path of the button icon.
	 * @return true if the icon path was found in this flow.
	 */
	public boolean hasItemNamed(String iconPath) {
		for(Action2 item : this.flowItems) {
			if(item instanceof ChangeButtonVisualsAction) {
				// The match ignores case, so "Icon.png" and "icon.png" count as the same icon.
				if(((ChangeButtonVisualsAction) item).getIconPath().equalsIgnoreCase(iconPath)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the entries of this Flow's items for the specified state.
	 * @param state - the state.
	 * @return - a list of the entries.
	 */
	public ArrayList<EventData> getEntries(StateDef state) {
		ArrayList<EventData> entries = new ArrayList<EventData>();
		entries.addAll(ThreadUtils.collectEntries(state, this.flowItems, 2, this.name, -1, -1));
		return entries;
	}
	
	/**
	 * Collects the entries of this Flow's items for the specified parent flow.
	 * @param parent - the parent flow.
	 * @return - a list of the entries.
	 */
	public ArrayList<EventData> getEntries(Flow parent) {
		ArrayList<EventData> entries = new ArrayList<EventData>();
		entries.addAll(ThreadUtils.collectEntries(parent, this.flowItems, 2, this.name, -1, -1));
		return entries;
	}

	/**
	 * Changes the id and the name of this Flow if other Flows already use them.
	 * @return - the resulting id.
	 */
	public int makeUnique() {
		// The id is raised in steps of 10 until it is free. For example, with ids 5 and 15 taken,
		// 5 becomes 25. The name is made unique separately, as "name copy 1", "name copy 2" and so
		// on.
		int id = this.id;
		while(FlowManager.getInstance().findFlowById(id)!=null) {
			id+=10;
		}
		String name = this.name;
		int i=0;
		while(FlowManager.getInstance().hasFlowNamed(name)) {
			i++;
			name = this.name+" copy "+i;
		}
		// Both fields are assigned only after both searches end, so the lookups above never see a
		// half-changed flow.
		this.id = id;
		this.name = name;
		return this.id;
	}

	/**
	 * Finds the output files used in the flow items.
	 * @return - a list of the output files.
	 */
	public ArrayList<File> getFiles() {
		ArrayList<File> files = new ArrayList<File>();
		FileCollector.collectIconFiles(files, this.getFlowItems());
		return files;
	}

	
}
