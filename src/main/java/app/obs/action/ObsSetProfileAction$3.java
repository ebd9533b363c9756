package app.obs.action;

import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.ThreadUtils;

class ObsSetProfileAction$3 implements Runnable {
    final ObsSetProfileAction owner;
    
    ObsSetProfileAction$3( final ObsSetProfileAction rObsSetProfileAction) {
        this.owner = rObsSetProfileAction;
    }
    
    @Override
    public void run() {
        // Names are appended, not replaced. This runs once per row, because buildView caches its
        // row.
        this.owner.profileBox.getItems().addAll(ObsManager.getInstance().getGroupNames());
        // The placeholder appears only when there are no names and no profile is stored yet.
        if (this.owner.profileBox.getItems().size() < 1 && ThreadUtils.isEmpty(this.owner.profile)) {
            this.owner.profileBox.setValue(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
        }
    }
}
