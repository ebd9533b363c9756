package app.obs.action;

import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.ThreadUtils;

class ObsSetSceneCollectionAction$3 implements Runnable {
    final ObsSetSceneCollectionAction owner;
    
    ObsSetSceneCollectionAction$3( final ObsSetSceneCollectionAction rObsSetSceneCollectionAction) {
        this.owner = rObsSetSceneCollectionAction;
    }
    
    @Override
    public void run() {
        // Names are appended, not replaced. This runs once per row, because buildView caches its
        // row.
        this.owner.sceneBox.getItems().addAll(ObsManager.getInstance().getMediaNames());
        // The placeholder appears only when there are no names and no collection is stored yet.
        if (this.owner.sceneBox.getItems().size() < 1 && ThreadUtils.isEmpty(this.owner.sceneCollection)) {
            this.owner.sceneBox.setValue(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        }
    }
}
