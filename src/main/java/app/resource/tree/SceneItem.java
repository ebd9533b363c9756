package app.resource.tree;

import org.json.JSONObject;

/**
 * One item inside a scene, built from a getScenes reply.
 */
public class SceneItem {
	private String resourceId;
	private String type;
	private String sourceId;
	private String name;
	private String id;
	private String sceneNodeType;
	private String sceneItemId;
	private boolean visible;
	private String display;
	
	public static SceneItem fromJson(JSONObject idObj) {
		SceneItem node = new SceneItem();
		
		if(idObj.has("resourceId")) {
			node.setResourceId(idObj.getString("resourceId"));
		}
		
		if(idObj.has("_type")) {
			node.setType(idObj.getString("_type"));
		}
		
		if(idObj.has("name")) {
			node.setName(idObj.getString("name"));
		}
		
		if(idObj.has("id")) {
			node.setId(idObj.getString("id"));
		}
		
		if(idObj.has("sourceId")) {
			node.setSourceId(idObj.getString("sourceId"));
		}
		
		if(idObj.has("sceneItemId")) {
			node.setSceneItemId(idObj.getString("sceneItemId"));
		}
		
		if(idObj.has("sceneNodeType")) {
			node.setSceneNodeType(idObj.getString("sceneNodeType"));
		}
		
		if(idObj.has("visible")) {
			node.setVisible(idObj.getBoolean("visible"));
		}
		
		if(idObj.has("display")) {
			node.setDisplay(idObj.getString("display"));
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
