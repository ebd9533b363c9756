/*
 * Runs a background loop that keeps the text on devices in step with tracked values. Event-bus
 * handlers add, update and remove Tracker entries, which are grouped by page path in a map. About
 * every 500 ms the loop resolves each tracker's placeholders and sends the result as a button
 * title to every connection currently on that page. A value is sent when it differs from the last
 * value sent, ignoring case, or when more than 5 s have passed since the last send.
 */
package app.core.updater;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.core.model2.UpdateTrackersEvent;
import app.core.model2.RemoveTrackersEvent;
import app.core.model2.NameHolder;
import app.core.model2.PageHasUpdaterEvent;
import app.util.EventBusHolder;
import app.util.StateManager;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TrackerUpdater extends Thread {

    private boolean running = true;
    /**
     * The map is a plain HashMap that is read by this thread and changed by event handlers; both
     * sides lock on this updater, so a pass never sees a change partway through.
     */
    private HashMap<String, TrackerGroup> trackers = new HashMap<>();

    public TrackerUpdater() {
        // Registering on the bus is what makes the @Subscribe methods below receive posted events.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void run() {
        String val;
        long startupTime = 0;

        while (running) {
            long startTime = System.currentTimeMillis();

            try {
                synchronized (this) {
                for (Map.Entry<String, TrackerGroup> group : trackers.entrySet()) {
                    for (Tracker ut : group.getValue().getTrackers()) {
                        if (ut != null) {

                            // resolve placeholders in the tracked text; resend when changed or stale
                            val = StateManager.resolvePlaceholders(ut.getCurrentValue(), (StringMap) null);
                            // A new tracker has no previous value and an updatedAt of 0, so it is
                            // always sent on its first pass.
                            if (!val.equalsIgnoreCase(ut.getPreviousValue()) || ut.isStale()) {

                                ut.setPreviousValue(val);
                                ut.setUpdatedAt(System.currentTimeMillis());

                                for (ClientConnection conn : ConnectionManager.getInstance().getConnections()) {
                                    // Group keys are page paths, and they are matched against each
                                    // connection's current page ignoring case.
                                    if (conn != null && conn.getCurrentPage().equalsIgnoreCase(group.getKey())) {
                                        conn.sendButtonTitle(PageManager.getInstance().getPage(conn.getCurrentPage()), ut.getPosition(), val);
                                    }
                                }
                            }
                        }
                    }
                }
                }
            } catch (ConcurrentModificationException cm) {
                Logger.getInstance().logError("System", "Dynamic Text Updater exception: " + cm.getMessage());
            } catch (Exception e) {
                Logger.getInstance().logError("System", "Dynamic Text Updater exception: " + e.getMessage());
            }
            try {
                if (trackers.size() > 0) {
                    // Aims for a 500 ms cycle: a pass that takes 120 ms is followed by a 380 ms
                    // sleep, and a pass over 490 ms still sleeps 10 ms. An empty map is checked
                    // every 2 s.
                    sleep(Math.max(500 - (System.currentTimeMillis() - startTime), 10));
                } else {
                    sleep(2000);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Subscribe
    public synchronized void OnPageHasUpdaterEvent(PageHasUpdaterEvent event) {
        String name = event.getPagePath();
        // Events without a page path are ignored.
        if (name == null || name.isBlank()) return;

        TrackerGroup trackers = this.trackers.get(name);
        // A group is created the first time a page path is seen.
        if (trackers == null) {
            trackers = new TrackerGroup(name);
            this.trackers.put(name, trackers);
        }

        boolean found = false;
        for (Tracker tracker : trackers.getTrackers()) {
            // Trackers are matched by the event's x and y; a match only gets the new text and
            // keeps its previous value and send time.
            if (tracker.getStart() == event.getX() && tracker.getEnd() == event.getY()) {
                found = true;
                tracker.setCurrentValue(event.getText());
                break;
            }
        }
        if (!found) {
            Tracker tracker = new Tracker();
            tracker.setRange(event.getX(), event.getY());
            tracker.setCurrentValue(event.getText());
            trackers.getTrackers().add(tracker);
        }
    }

    @Subscribe
    public synchronized void OnUpdateTrackersEvent(UpdateTrackersEvent event) {
        ArrayList<String> activeDeviceNames = ConnectionManager.getInstance().getDeviceNames();

        Iterator<Map.Entry<String, TrackerGroup>> it = trackers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TrackerGroup> entry = it.next();

            // Every group whose key is not among the active device names is dropped; the removal
            // goes through the iterator so the entry set is not changed under it.
            if (!activeDeviceNames.contains(entry.getKey())) {
                it.remove(); // safe removal
            }
        }
    }

    @Subscribe
    public synchronized void OnRemoveTrackersEvent(RemoveTrackersEvent event) {
        String name = event.getPagePath();
        if (name == null || name.isBlank()) return;

        TrackerGroup trackers = this.trackers.get(name);
        // A group that is left with no trackers stays in the map.
        if (trackers == null) return;
        Iterator<Tracker> trackerIterator = trackers.getTrackers().iterator();
        while (trackerIterator.hasNext()) {
            Tracker tracker = trackerIterator.next();
            // A tracker is removed when the event's x equals its start and the event's y equals
            // its end; every match is removed, not just the first.
            if (tracker.getStart() == event.getX() && tracker.getEnd() == event.getY()) {
                trackerIterator.remove();
            }
        }
    }

    @Subscribe
    public synchronized void OnClearTrackersForPageEvent(NameHolder event) {
        String name = event.getName();
        if (name == null || name.isBlank()) return;

        TrackerGroup trackers = this.trackers.get(name);
        if (trackers == null) return;
        // Drops the whole group, so the run loop stops sending for that page on its next pass.
        this.trackers.remove(name);
    }
}
