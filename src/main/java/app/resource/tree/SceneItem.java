/*
 * Holds one item of a scene as read from a JSON object: its ids, name, type, visibility and
 * display. The controller keeps these inside each scene's node list and flips visible when
 * item-updated events arrive.
 */
package app.resource.tree;

import org.json.JSONObject;

public class SceneItem {
	private String resourceId;
	private String type;
	private String sourceId;
	private String name;
	private String id;
	private String sceneNodeType;
	/**
	 * Separate from id: setSceneItemVisibility matches events against this field, while the
	 * visibility state keys built in setScenes use id.
	 */
	private String sceneItemId;
	/**
	 * Starts false and changes through fromJson or through setVisible when an item-updated event
	 * names this item.
	 */
	private boolean visible;
	private String display;
	
	/**
	 * Reads each key only when present, so absent keys leave string fields null and visible false,
	 * which setScenes then publishes as Hidden.
	 */
	public static SceneItem fromJson(JSONObject json) {
		SceneItem node = new SceneItem();
		
		if(json.has("resourceId")) {
			node.setResourceId(json.getString("resourceId"));
		}
		
		if(json.has("_type")) {
			node.setType(json.getString("_type"));
		}
		
		if(json.has("name")) {
			node.setName(json.getString("name"));
		}
		
		if(json.has("id")) {
			node.setId(json.getString("id"));
		}
		
		if(json.has("sourceId")) {
			node.setSourceId(json.getString("sourceId"));
		}
		
		if(json.has("sceneItemId")) {
			node.setSceneItemId(json.getString("sceneItemId"));
		}
		
		if(json.has("sceneNodeType")) {
			node.setSceneNodeType(json.getString("sceneNodeType"));
		}
		
		if(json.has("visible")) {
			node.setVisible(json.getBoolean("visible"));
		}
		
		if(json.has("display")) {
			node.setDisplay(json.getString("display"));
		}
		
		return node;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSceneItemId() {
		return sceneItemId;
	}

	public void setSceneItemId(String sceneItemId) {
		this.sceneItemId = sceneItemId;
	}

	public String getSceneNodeType() {
		return sceneNodeType;
	}

	public void setSceneNodeType(String sceneNodeType) {
		this.sceneNodeType = sceneNodeType;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}
}
