/*
 * Holds one tracked text for a page: a start/end pair, which is also copied into the x and y of a
 * Coordinate position that starts at -1,-1, the unresolved current text, the last value sent and
 * the time it was sent. isStale is true once more than 5000 ms have passed since updatedAt, and so
 * is true at once while updatedAt is still 0.
 */
package app.core.updater;

import app.core.model4.Coordinate;

public class Tracker {

    private int start, end;
    private String currentValue, previousValue;
    private Coordinate position = new Coordinate(-1, -1);
    private long updatedAt = 0;

    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
        position.x = start;
        position.y = end;
    }

    public void setCurrentValue(String currentValue) {
        this.currentValue = currentValue;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getPreviousValue() {
        return previousValue;
    }

    public void setPreviousValue(String value) {
        previousValue = value;
    }

    public Coordinate getPosition() {
        return position;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * after 5 seconds anyway
     */
    public boolean isStale() {

        if (updatedAt + 5000 < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
}
