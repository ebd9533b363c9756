/*
 * Holds a name and a list of trackers; callers change that list directly through getTrackers.
 */
package app.core.updater;

import java.util.ArrayList;

public class TrackerGroup {

    private String name = "";
    private int revision = 0;
    private ArrayList<Tracker> trackers = new ArrayList<>();

    public TrackerGroup(String name) {
        this.name = name;
    }

    public ArrayList<Tracker> getTrackers() {
        return trackers;
    }

}
