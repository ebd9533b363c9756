/*
 * Copies the audio source chosen in the owner's audio combo back onto the owner whenever that
 * combo fires an action.
 */
package app.resource.tree.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class AudioSourceHandler implements EventHandler<ActionEvent>
{
	final SourceMuteAction owner;
	AudioSourceHandler(SourceMuteAction owner) {
		this.owner = owner;
	}
	
	public void onAction(ActionEvent event) {
		owner.setAudioSource(owner.audioCombo.getValue());
	}

	@Override
	public void handle(ActionEvent event){
		onAction(event);
	}
}
