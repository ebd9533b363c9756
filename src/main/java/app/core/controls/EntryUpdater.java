/*
 * Renames references inside action and event entries: when a scene, source or state name changes,
 * each entry whose stored name matches the old value, ignoring case, takes the new value and
 * refreshes its own selector control. updateEntry handles one entry by its type, and updateAll
 * applies it to a whole list and reports whether anything changed.
 */
package app.core.controls;

import app.obs.event.OnStateChangeEvent;
import app.core.actions.Action2;
import app.obs.action.ObsPreviewSceneAction;
import app.obs.action.ObsSetSceneAction;
import app.obs.action.ObsSetVolumeSourceAction;
import app.obs.action.ObsSourceVisibilityAction;
import app.obs.action.SceneFilterVisibilityAction;
import app.obs.conditions.ObsSceneFilterEvent;
import app.obs.conditions.PreviewSceneChangedEvent;

import java.util.ArrayList;

public class EntryUpdater {

    /**
     * Visits every entry even after one has changed, so all matches in the list get renamed; an
     * empty list returns false.
     */
    public static boolean updateAll(ArrayList<Action2> entries, String oldValue, String newValue) {
        boolean didChange = false;
        for(Action2 a : entries) {
            boolean changed = updateEntry(a, oldValue, newValue);
            if (changed) {
                didChange = true;
            }
        }
        return didChange;
    }

    /**
     * Only the first matching instanceof branch runs, so a type that extends one tested above it
     * is handled by that earlier branch. Entries of any other type are left alone and give false.
     */
    public static boolean updateEntry(Action2 entry, String oldValue, String newValue) {
        boolean didChange = false;
        if(entry instanceof ObsSetSceneAction) {
            ObsSetSceneAction e = (ObsSetSceneAction) entry;
            // equalsIgnoreCase means renaming "Intro" also updates an entry that stored "intro".
            if(e.getSceneName().equalsIgnoreCase(oldValue)) {
                e.setSceneName(newValue);
                // The name is set before the refresh, so the selector is rebuilt with the new
                // name.
                e.refreshSelector();
                didChange = true;
            }
        } else if(entry instanceof ObsPreviewSceneAction) {
            ObsPreviewSceneAction e = (ObsPreviewSceneAction) entry;
            if(e.getSceneName().equalsIgnoreCase(oldValue)) {
                e.setSceneName(newValue);
                e.refreshSelector();
                didChange = true;
            }
        } else if(entry instanceof SceneFilterVisibilityAction) {
            SceneFilterVisibilityAction e = (SceneFilterVisibilityAction) entry;
            // This type is matched on its source rather than on a scene name.
            if(e.getSource().equalsIgnoreCase(oldValue)) {
                e.setSource(newValue);
                e.refreshSourceSelector();
                didChange = true;
            }
        } else if(entry instanceof ObsSourceVisibilityAction) {
            ObsSourceVisibilityAction e = (ObsSourceVisibilityAction) entry;
            if(e.getSceneName().equalsIgnoreCase(oldValue)) {
                e.setSceneName(newValue);
                e.refreshSceneButton();
                didChange = true;
            }
        } else if(entry instanceof ObsSetVolumeSourceAction) {
        	ObsSetVolumeSourceAction e = (ObsSetVolumeSourceAction) entry;
            if(e.getSceneName().equalsIgnoreCase(oldValue)) {
                e.setSceneName(newValue);
                e.syncSceneDropdown();
                didChange = true;
            }
        } else if(entry instanceof PreviewSceneChangedEvent) {
            PreviewSceneChangedEvent e = (PreviewSceneChangedEvent) entry;
            if(e.getSceneName().equalsIgnoreCase(oldValue)) {
                e.setSceneName(newValue);
                e.refreshSceneControl();
                didChange = true;
            }
        } else if(entry instanceof ObsSceneFilterEvent) {
            ObsSceneFilterEvent e = (ObsSceneFilterEvent) entry;
            if(e.getSourceName().equalsIgnoreCase(oldValue)) {
                e.setSourceName(newValue);
                e.refreshSourcePicker();
                didChange = true;
            }
        } else if(entry instanceof OnStateChangeEvent) {
        	OnStateChangeEvent e = (OnStateChangeEvent) entry;
        	// State events do their own matching in updateStateIfMatches, and the picker is
        	// refreshed only when that reports a change.
        	boolean changed = e.updateStateIfMatches(oldValue, newValue);
        	if (changed) {
        		e.refreshPicker();
        		didChange = true;
        	}
        	
        }
        
        return didChange;
    }

}
