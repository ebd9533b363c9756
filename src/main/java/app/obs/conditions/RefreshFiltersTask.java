/*
 * Runs on the JavaFX thread to reload the owner's filter combo with the filters of its chosen
 * source. When OBS is connected it looks the name up first as a scene item, then as a source, and
 * leaves the list empty if neither is found; otherwise it asks findSourceOrScene. It then shows
 * the saved filter if one is set, else the first filter's name, else a no-filters message, and
 * adds every filter name as an item.
 */
package app.obs.conditions;

import app.frames.Messages;
import app.obs.items.SceneItem;
import app.obs2.ObsManager;
import app.obs2.ObsSource;
import app.obs2.SourceFilter;
import app.util.ThreadUtils;

import java.util.ArrayList;

class RefreshFiltersTask implements Runnable {
    final ObsSourceFilterEvent owner;
    RefreshFiltersTask(ObsSourceFilterEvent owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        // Returns early when no combo is set.
        if (owner.filterCombo == null) {
            return;
        }
        // Items are cleared first so a previous source's filters don't remain; the shown value is
        // left until the branches below set it.
        owner.filterCombo.getItems().clear();

        if (ObsManager.getInstance().isConnected()) {
            ArrayList<SourceFilter> filters = null;
            SceneItem item = ObsManager.getInstance().findSceneItem(owner.sourceName);
            if (item != null) {
                filters = item.getFilters();
            } else {
                ObsSource source = ObsManager.getInstance().findSourceByName(owner.sourceName);
                if (source != null) {
                    filters = source.getFilters();
                }
            }
            if (filters != null) {
                // With no saved filter and filters Blur and Mask, the combo shows Blur; with an
                // empty filter list it shows the no-filters message.
                if(!ThreadUtils.isEmpty(owner.filter)){
                    owner.filterCombo.setValue(owner.filter);
                }else if (filters.size() < 1 && ThreadUtils.isEmpty(owner.filter)) {
                    owner.filterCombo.setValue(Messages.getMessage("Obs.source_has_no_filters"));
                } else if (filters.size() > 0 && ThreadUtils.isEmpty(owner.filter)) {
                    owner.filterCombo.setValue(filters.get(0).getName());
                }

                if (filters.size() > 0) {
                    for (SourceFilter filter : filters) {
                        owner.filterCombo.getItems().add(filter.getName());
                    }
                }
            }
        } else {

            // Offline path repeats the value and item logic below using a single lookup.
            ArrayList<SourceFilter> filters = ObsManager.getInstance().findSourceOrScene(owner.sourceName).getFilters();
            if(!ThreadUtils.isEmpty(owner.filter)){
                owner.filterCombo.setValue(owner.filter);
            }else if (filters.size() < 1 && ThreadUtils.isEmpty(owner.filter)) {
                owner.filterCombo.setValue(Messages.getMessage("Obs.source_has_no_filters"));
            } else if (filters.size() > 0 && ThreadUtils.isEmpty(owner.filter)) {
                owner.filterCombo.setValue(filters.get(0).getName());
            }

            if (filters.size() > 0) {
                for (SourceFilter filter : filters) {
                    owner.filterCombo.getItems().add(filter.getName());
                }
            }
        }
    }
}
