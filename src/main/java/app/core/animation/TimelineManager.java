package app.core.animation;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.animation.Timeline;

/**
 * Class which handles and saves all timelines of animations.
 */
public class TimelineManager {
    
    private ArrayList<TimelineEntry> timelines;
    private static TimelineManager instance;
    
    private TimelineManager() {
        timelines = new ArrayList<>();
    }
    
    /**
     * Creates the single shared manager on first use; the second null check inside the lock keeps
     * two threads from each creating one.
     */
    public static TimelineManager getInstance() {
        if (instance == null) {
            synchronized (TimelineManager.class) {
                if (instance == null) {
                    instance = new TimelineManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * Duplicates are allowed, so the same cell can hold any number of timelines until stopMatching
     * or stopAll clears them.
     */
    public void add(int row, int column, Timeline timeline) {
        TimelineEntry entry = new TimelineEntry(timeline);
        entry.setRow(row);
        entry.setColumn(column);
        timelines.add(entry);
    }
    
    /**
     * Stops and deletes all animations with their timelines.
     */
    public void stopAll() {
        Iterator<TimelineEntry> iterator = timelines.iterator();
        while (iterator.hasNext()) {
            // Each timeline is stopped before it is dropped, so no running animation is left
            // without an entry; removal goes through the iterator so the list can shrink during
            // the walk.
            iterator.next().getTimeline().stop();
            iterator.remove();
        }
    }
    
    /**
     * Deletes and stops all animations of a specific row and column.
     * @param row The row to delete the animation from.
     * @param column The column to delete the animation from.
     */
    public void stopMatching(int row, int column) {
        Iterator<TimelineEntry> iterator = timelines.iterator();
        while (iterator.hasNext()) {
            TimelineEntry entry = iterator.next();
            
            // Both coordinates must match; one cell may hold several timelines, and every one of
            // them is stopped and removed.
            if (entry.getRow() == row && entry.getColumn() == column) {
                entry.getTimeline().stop();
                iterator.remove();
            }
        }
    }  
}
