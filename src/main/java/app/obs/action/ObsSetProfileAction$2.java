package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;

class ObsSetProfileAction$2 implements EventHandler<ActionEvent> {
    private final Hyperlink link;
    final ObsSetProfileAction owner;
    
    ObsSetProfileAction$2( final ObsSetProfileAction rObsSetProfileAction, final Hyperlink val$link) {
        this.owner = rObsSetProfileAction;
        this.link = val$link;
    }
    
    /**
     * Copies the combo's current value into the action at the time of the event, then refreshes
     * the link.
     */
    public void onAction(final ActionEvent actionEvent) {
        this.owner.setProfile(this.owner.profileBox.getValue());
        this.owner.updateLink(this.link);
    }
    
	@Override
	public void handle( ActionEvent event) {
		
		onAction(event);
		
	}
}
