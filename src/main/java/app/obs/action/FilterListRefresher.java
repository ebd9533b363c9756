/*
 * Reloads the owner's filter dropdown from the filters of the scene named in sceneName and chooses
 * the value it shows. refreshFilterList queues it with Platform.runLater, so it runs later on the
 * JavaFX thread.
 */
package app.obs.action;

import app.frames.Messages;
import app.obs2.ObsManager;
import app.obs2.SourceFilter;
import app.util.ThreadUtils;

import java.util.ArrayList;

class FilterListRefresher implements Runnable {

    final SceneFilterVisibilityAction owner;

    FilterListRefresher(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The filter dropdown may not exist (yet or any more)
        if (owner.filterCombo == null) {
            return;
        }
            // The list is cleared first, so a scene change does not leave the previous scene's
            // filters listed.
            owner.filterCombo.getItems().clear();

            // Example: with filterName blank and a scene holding filters Blur and Mask, the shown
            // value becomes Blur and the items become Blur, Mask.
            ArrayList<SourceFilter> filters = ObsManager.getInstance().findScene(owner.sceneName).getFilters();
            if (!ThreadUtils.isBlank(owner.filterName)) {
                // A filter was already chosen
                owner.filterCombo.setValue(owner.filterName);
            }
            else if (filters.size() < 1 && ThreadUtils.isBlank(owner.filterName)) {
                owner.filterCombo.setValue(Messages.getMessage("Obs.scene_has_no_filters"));
            }
            else if (filters.size() > 0 && ThreadUtils.isBlank(owner.filterName)) {
                owner.filterCombo.setValue(filters.get(0).getName());
            }
            if (filters.size() > 0) {
                for (SourceFilter filter : filters) {
                    owner.filterCombo.getItems().add(filter.getName());                }
            }

    }
}
