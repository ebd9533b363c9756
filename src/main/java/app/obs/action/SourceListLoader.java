/*
 * Run through Platform.runLater to append every known OBS source name to the owner's source combo,
 * keeping any items already there.
 */
package app.obs.action;

import app.obs2.ObsManager;

class SourceListLoader implements Runnable {
	final ObsSourceFilterAction owner;

	SourceListLoader(ObsSourceFilterAction owner) { this.owner=owner;
	}

	@Override
	public void run() {
		owner.sourceCombo.getItems().addAll(ObsManager.getInstance().getSourceNames());
	}
}
