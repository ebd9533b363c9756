/*
 * Replaces the items of the action's state dropdown with the name of each audio source in the
 * action's list, in list order; an empty list leaves the dropdown empty.
 */
package app.obs.event;

import app.core.audio.AudioSource;

class StateChangeActionAudioSourceFiller implements Runnable {

    final StateChangeAction action;

    StateChangeActionAudioSourceFiller(final StateChangeAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.stateCombo.getItems().clear();
        for (final AudioSource audioSource : action.audioSources) {
            action.stateCombo.getItems().add(audioSource.getName());
        }
    }
}
