package app.obs.action;

import app.obs2.ObsManager;
import app.obs2.ObsSource;
import app.obs.items.SceneItem;
import app.obs2.SourceFilter;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.util.ArrayList;

/**
 * Refills filterCombo with the filters of the current source and picks the value to display.
 */
class SourceFilterListRefresher implements Runnable {
	final ObsSourceFilterAction owner;

	SourceFilterListRefresher(ObsSourceFilterAction owner) { this.owner=owner;
	}

	@Override
	public void run() {
		// The combo may be disposed before this queued task runs.
		if (owner.filterCombo == null) {
			return;
		}
		owner.filterCombo.getItems().clear();
		if (ObsManager.getInstance().isConnected()) {
			//Is this source in the current scene?
			ArrayList<SourceFilter> filterList = null;
			SceneItem item = ObsManager.getInstance().findSceneItem(owner.sourceName);
			if (item != null) {
				filterList = item.getFilters();
			} else {
				//Source is not a scene source item.
				ObsSource source = ObsManager.getInstance().findSourceByName(owner.sourceName);
				if (source != null) {
					filterList = source.getFilters();
				}
			}
			if (filterList != null) {
				// A stored filter name wins even if the source no longer lists it; otherwise an
				// empty source shows the no-filters message and a non-empty one selects its first
				// filter.
				if (!ThreadUtils.isBlank(owner.filterName)) {
					owner.filterCombo.setValue(owner.filterName);
				} else if (filterList.size() < 1 && ThreadUtils.isBlank(owner.filterName)) {
					owner.filterCombo.setValue(Messages.getMessage("Obs.source_has_no_filters"));
				} else if (filterList.size() > 0 && ThreadUtils.isBlank(owner.filterName)) {
					owner.filterCombo.setValue(filterList.get(0).getName());
				}
				if (filterList.size() > 0) {
					for (SourceFilter sourceFilter : filterList) {
						owner.filterCombo.getItems().add(sourceFilter.getName());
					}
				}
			}
		} else {
			//No OBS integration, try to find the item manually.
			final ArrayList<SourceFilter> filterList = ObsManager.getInstance().findSourceOrScene(owner.sourceName).getFilters();
			if (!ThreadUtils.isBlank(owner.filterName)) {
				owner.filterCombo.setValue(owner.filterName);
			} else if (filterList.size() < 1 && ThreadUtils.isBlank(owner.filterName)) {
				owner.filterCombo.setValue(Messages.getMessage("Obs.source_has_no_filters"));
			} else if (filterList.size() > 0 && ThreadUtils.isBlank(owner.filterName)) {
				owner.filterCombo.setValue(filterList.get(0).getName());
			}
			if (filterList.size() > 0) {
				for (SourceFilter sourceFilter : filterList) {
					owner.filterCombo.getItems().add(sourceFilter.getName());
				}
			}
		}
	}
}
