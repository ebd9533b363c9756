package app.core.connection;

/**
 * A low priority message for one button position; a newer message for the same row and column
 * replaces a queued one.
 */
public class OutgoingMessage {
    private final String message;
    private final int row;
    private final int column;

    public OutgoingMessage(String message, int row, int column) {
        this.message = message;
        this.row = row;
        this.column = column;
    }

    public String getMessage() {
        return message;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}
