/*
 * Holds one JavaFX Timeline together with the grid row and column it animates, so TimelineManager
 * can find and stop animations by cell.
 */
package app.core.animation;

import javafx.animation.Timeline;

/**
 * Class to implement information for one animation.
 */
public class TimelineEntry {
    
    public static int defaultPriority = 1;
    
    private int row;
    private int column;

    private Timeline timeline;
    
    public TimelineEntry(Timeline timeline) {
        // Row and column start at -1, marking an entry not yet tied to a cell until its setters
        // are called.
        this.row = -1;
        this.column = -1;
        this.timeline = timeline;
    }
    
    public Timeline getTimeline() {
        return timeline;
    }
    
    public int getRow() {
        return row;
    }
    
    public void setRow(int row) {
        this.row = row;
    }
    
    public int getColumn() {
        return column;
    }
    
    public void setColumn(int column) {
        this.column = column;
    }
}
