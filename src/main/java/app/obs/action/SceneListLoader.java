/*
 * Queued by createExtraPane with Platform.runLater, so it runs later on the JavaFX thread and
 * appends every scene name from ObsManager to the owner's scene dropdown.
 */
package app.obs.action;

import app.obs2.ObsManager;

class SceneListLoader implements Runnable {

    final SceneFilterVisibilityAction owner;

    SceneListLoader(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.combo.getItems().addAll(ObsManager.getInstance().getSceneNames());
    }
}
