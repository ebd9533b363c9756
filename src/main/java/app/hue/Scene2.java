/*
 * Holds a scene's id, name and owning group id. parseScene builds a scene from the bridge's scene
 * JSON, while toJson and loadJson use their own "id"/"name"/"groupId" form.
 */
package app.hue;

import app.frames.Messages;

import org.json.JSONObject;

public class Scene2
{
    private String id;
    private String name;
    private String groupId;

    public static Scene2 parseScene(JSONObject sceneJson, String id)
    {
        Scene2 scene = new Scene2();
        scene.setId(id);
        scene.setName(sceneJson.optString("name", "Unknown Scene"));
        // The bridge's field is "group", while toJson and loadJson use "groupId" instead.
        scene.setGroupId(sceneJson.optString("group", "Unknown Parent Group"));
        return scene;
    }

    public static Scene2 emptyScene()
    {
        Scene2 emptyScene = new Scene2();
        emptyScene.setId("");
        // The id and group id are empty, and toString shows this localized message as the scene's
        // name.
        emptyScene.setName(Messages.getMessage("HueSetSceneAction.no_scenes_for_this_group"));
        emptyScene.setGroupId("");
        return emptyScene;
    }

    public JSONObject toJson(){
        JSONObject json=new JSONObject();
        json.put("id",id);
        json.put("name",name);
        json.put("groupId",groupId);
        return json;
    }

    public void loadJson(String j){
        JSONObject json=new JSONObject(j);
        // Only keys that are present overwrite fields, so a partial JSON keeps earlier values.
        // getString throws if a value is not text.
        if(json.has("id")){
            id=json.getString("id");
        }
        if(json.has("name")){
            name=json.getString("name");
        }
        if(json.has("groupId")){
            groupId=json.getString("groupId");
        }
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getGroupId()
    {
        return groupId;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    @Override
    public String toString(){
        return name;
    }
}
