/*
 * Holds one filter's name and its owning source's name, and sends the filter's enabled state to
 * OBS. It uses the websocket 5 SetSourceFilterEnabled message when ObsManager reports a connection
 * and the legacy SetSourceFilterVisibility request otherwise. An empty filter name marks a
 * not-found filter, as returned by ObsSource.findFilter; for such a filter setFilterEnabled only
 * logs an error.
 */
package app.obs2;

import app.core.log.Logger;
import app.obs.items.ObsMessage;

import org.json.JSONObject;

public class SourceFilter {

    /**
     * Inner Variables
     * */
    private String filterName = "";
    /**
     * Sent as sourceName on both paths; it is set only by the constructor.
     */
    private String sourceName = "";
    /**
     * A local flag, true by default; setFilterEnabled neither reads nor changes it.
     */
    private boolean enabled = true;

    /**********************************************************
     * Constructor
     * ********************************************************/
    public SourceFilter(String filter, String source) {
        filterName = filter;
        sourceName = source;
    }

    /**********************************************************
     * Return filter name upon toString()
     * ********************************************************/
    @Override
    public String toString() {
        return filterName;
    }

    /**********************************************************
     * Has name?
     * ********************************************************/
    public boolean hasName() {
        // An empty name means this is the placeholder for a lookup that found no filter.
        return !filterName.isEmpty();
    }

    /**********************************************************
     * Get name
     * ********************************************************/
    public String getName() {
        return filterName;
    }

    /**********************************************************
     * Rename
     * ********************************************************/
    public void setName(String newName) {
        // Renames only locally; OBS is not told.
        filterName = newName;
    }

    /**********************************************************
     * Set enabled/disabled on OBS
     * 		websocket 5: SetSourceFilterEnabled
     * 		legacy: SetSourceFilterVisibility
     * ********************************************************/
    public void setFilterEnabled(final boolean visible) {

        // Verify filter
        if (this.hasName()) {            
            ObsRequest request;
            // Both paths send the same three fields, source, filter and enabled, under different
            // request names.
            if (ObsManager.getInstance().isConnected()) {
                JSONObject d = new JSONObject();
                d.put("sourceName",sourceName);
                d.put("filterName", filterName);
                d.put("filterEnabled", visible);
                ObsManager.getInstance().sendRequestLater(new ObsMessage("SetSourceFilterEnabled", d));
            } else {
                request = new ObsRequest("SetSourceFilterVisibility");
                request.put("sourceName", sourceName);
                request.put("filterName", filterName);
                request.put("filterEnabled", visible);
                ObsManager.getInstance().sendLegacyRequestLater(request);
            }
        } else {
            // Reached for nameless placeholder filters, so enabling a filter that was never found
            // logs this error and sends nothing.
            Logger.getInstance().logError("OBS","This is an unknown filter in Control Deck. Please try again, if this persists, restart Control Deck. (Filter name: " + filterName + ") (Source name: " + sourceName + ")");

        }
    }

    /**********************************************************
     * Set enabled/disabled
     * ********************************************************/
    public void setEnabled(boolean state) {
        this.enabled = state;
    }

// End class FILTER
}
