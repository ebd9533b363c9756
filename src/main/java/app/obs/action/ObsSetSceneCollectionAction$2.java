package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;

class ObsSetSceneCollectionAction$2 implements EventHandler<ActionEvent> {
    private final Hyperlink link;
    final ObsSetSceneCollectionAction owner;
    
    ObsSetSceneCollectionAction$2( final ObsSetSceneCollectionAction rObsSetSceneCollectionAction, final Hyperlink val$link) {
        this.owner = rObsSetSceneCollectionAction;
        this.link = val$link;
    }
    
    /**
     * Copies the combo's current value into the action at the time of the event, then refreshes
     * the link.
     */
    public void onAction(final ActionEvent actionEvent) {
        this.owner.setSceneCollection(this.owner.sceneBox.getValue());
        this.owner.updateLink(this.link);
    }
    
	@Override
	public void handle( ActionEvent event) {
		onAction(event);
		
	}
}
