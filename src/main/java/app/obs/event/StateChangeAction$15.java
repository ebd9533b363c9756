package app.obs.event;

import app.core.audio.AudioSource;

class StateChangeAction$15 implements Runnable {

    final StateChangeAction action;

    StateChangeAction$15(final StateChangeAction action) {
        this.action = action;
    }

    /**
     * Clears the list before refilling it, so the dropdown lists audioSources exactly once with no
     * stale entries.
     */
    @Override
    public void run() {
        action.stateCombo.getItems().clear();
        for (final AudioSource audioSource : action.audioSources) {
            action.stateCombo.getItems().add(audioSource.getName());
        }
    }
}
