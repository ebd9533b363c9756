/*
 * Paints each audio source in the mute action's source list on the given background color, showing
 * the source's toString text; empty or null rows get no text and no style, since JavaFX reuses
 * cells across rows.
 */
package app.resource.tree.action;

import app.resource.tree.AudioSource;

import javafx.scene.control.ListCell;

class AudioSourceCell extends ListCell<AudioSource>
{
	private final String color;
	final SourceMuteAction owner;
	AudioSourceCell(SourceMuteAction owner, String color) {
		super();
		this.owner = owner;
		this.color = color;
	}

	protected void applyItem(AudioSource item, boolean empty) {
		super.updateItem(item, empty);
        if(empty || item == null)
         {
        	setText(null);
            setStyle(null);
         }
         else
         {
        	setText(item.toString());
        	setStyle("-fx-background-color: "+color+";");
         }
	}

	@Override
	protected void updateItem(AudioSource item, boolean empty) {
		applyItem(item, empty);
	}
}
