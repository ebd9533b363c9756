/*
 * Runs when the scene combo fires an action and copies the selected scene's name into the owning
 * SceneChangeEvent, which toJson then saves.
 */
package app.xsplit.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SceneSelectHandler implements EventHandler<ActionEvent> {

    final SceneChangeEvent parent;

    SceneSelectHandler(SceneChangeEvent event) {

        this.parent = event;

    }

    @Override
    public void handle(ActionEvent event) {
        this.onSceneChanged(event);
    }

    public void onSceneChanged(ActionEvent event) {        
        parent.setSceneName(parent.sceneCombo.getValue().getName());
    }
}
