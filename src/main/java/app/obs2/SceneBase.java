/*
 * Base for a scene or group as the app knows it: its name, the names of its sources, its filters,
 * a label, tags and the id of a reply still pending for it. Subclasses supply activate, the
 * request that fetches their data and lookup of a scene item by source name. activatePreview picks
 * the message format from the connection state, and filters added through addFilters never
 * duplicate a name already present, ignoring case.
 */
package app.obs2;

import app.core.log.Logger;
import app.obs.items.ObsMessage;
import app.obs.items.SceneItem;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public abstract class SceneBase
{
    private String name = "";
    /**
     * Protected so subclasses can read and fill it directly; setSourceNames swaps in the caller's
     * list object instead of copying it.
     */
    protected ArrayList<String> sourceNames = new ArrayList<>();
    private ArrayList<SourceFilter> filters = new ArrayList<>();
    private String label = "";
    private String pendingRequestId = "";
    private ArrayList<String> tags = new ArrayList<>();

    public abstract void activate();
    public abstract ObsRequest createRequest();
    public abstract SceneItem findSceneItem(String sourceName);

    public SceneBase() {
        sourceNames = new ArrayList<>();
    }

    public boolean hasName() {
        // An empty name is what activatePreview treats as a scene it cannot set.
        return !this.name.isEmpty();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return this.label;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Message id of the request whose reply fills this scene's items, or "" when none is pending.
     */
    public String getPendingRequestId() {
        return pendingRequestId;
    }

    public void setPendingRequestId(String requestId) {
        this.pendingRequestId = requestId;
    }

    public ArrayList<String> getSourceNames() {
        return this.sourceNames;
    }

    public void setSourceNames(ArrayList<String> sourceNames) {
        this.sourceNames = sourceNames;
    }

    public void addSourceName(String sourceName) {
        this.sourceNames.add(sourceName);
    }

    /**
     * Set this scene/group as the preview scene in studio mode
     */
    public void activatePreview() {
        if(this.hasName()) {

            // When ObsManager reports a connection, a SetCurrentPreviewScene ObsMessage carrying
            // sceneName in a data object is queued; otherwise the older SetPreviewScene request
            // with scene-name goes through sendLegacyRequestLater.
            if(ObsManager.getInstance().isConnected()) {
                JSONObject data = new JSONObject();
                data.put("sceneName", name);

                ObsMessage object = new ObsMessage("SetCurrentPreviewScene", data);
                ObsManager.getInstance().sendRequestLater(object);
            } else {
                ObsRequest req = new ObsRequest("SetPreviewScene");
                req.put("scene-name", name);

                ObsManager.getInstance().sendLegacyRequestLater(req);
            }
        } else {
            // No request is sent for a nameless scene; the failure only goes to the log.
            Logger.getInstance().logError(
                    "OBS",
                    "Failed to set current scene to " +
                            "preview. Scene is not known " +
                            "to Deck Hub. Maybe the scene is just new and you " +
                            "should restart Deck Hub to retrieve the latest " +
                            "changes. Maybe the scene has been renamed. (scene name: " +
                            this.name +
                            ")"
            );
        }
    }

    /**
     * Never returns null: a filter not found, matched without regard to case, yields a placeholder
     * with an empty name bound to this scene, so callers test hasName instead of null.
     */
    public SourceFilter getFilter(String name) {
        for (SourceFilter f : filters) {
            if(f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }

        return new SourceFilter("", this.name);
    }

    public void addFilters(ArrayList<SourceFilter> filterList) {
        for (SourceFilter f : filterList) {
            // getFilter's empty-name placeholder is the not-found signal, so a filter already
            // present under any casing is kept and the incoming one dropped; duplicates within
            // filterList itself are also dropped, as the list grows during the loop.
            SourceFilter fs = this.getFilter(f.getName());
            if(!fs.hasName()) {
                this.filters.add(f);
            }
        }
    }

    public ArrayList<SourceFilter> getFilters() {
        return this.filters;
    }

    public void removeFilter(String name) {
        // Removing through the iterator lets the list change mid-loop without a
        // ConcurrentModificationException; every filter matching the name, ignoring case, is
        // removed.
        Iterator<SourceFilter> it = filters.iterator();

        while(it.hasNext()) {
            SourceFilter f = it.next();

            if(f.getName().equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    public void addFilter(String filterName) {
        // Adds without checking for an existing filter of the same name, unlike addFilters.
        SourceFilter f = new SourceFilter(filterName, this.getName());
        this.filters.add(f);
    }

    public void addTag(String tag) {
        this.tags.add(tag);
    }

    public void removeTag(String tag) {
        // Tags compare exactly, case included, and ArrayList.remove drops only the first
        // occurrence of a duplicate tag.
        this.tags.remove(tag);
    }

    public boolean hasTag(String tag) {
        return this.tags.contains(tag);
    }
    public void renameFilter(String filterName, String newName) {
        // A name not found leaves the list untouched, because getFilter's placeholder has an empty
        // name and fails hasName.
        SourceFilter f = this.getFilter(filterName);

        if(f != null && f.hasName()) {
            f.setName(newName);
        }
    }
}
