package app.obs.action;

import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;

import org.json.JSONObject;

/**
 * Action that sets the OBS preview scene (studio mode). Built, saved and loaded like
 * ObsSetSceneAction, under its own type.
 */
public class ObsPreviewSceneAction extends ObsSetSceneAction {

    public ObsPreviewSceneAction() {
        setProperty("link_ref", "obs-set-preview-scene");
    }

    @Override
    public void execute(StringMap data) {
        ObsManager.getInstance().findScene(sceneName).activatePreview();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = super.toJson();
        obj.put("KEY_TYPE", "OBS_SET_PREVIEW_SCENE_ACTION");
        return obj;
    }

    @Override
    public String getTitle() {
        return "OBS Set Preview Scene";
    }

    @Override
    protected String getPrefix() {
        return Messages.getMessage("ObsPreviewSceneAction.prefix_set_preview_scene");
    }
}
