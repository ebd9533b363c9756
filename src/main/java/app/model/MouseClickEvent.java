package app.model;

/**
 * Bus event: click the mouse at a screen position (x, y) with a click type; moveCursor tells
 * whether the cursor moves there.
 */
public class MouseClickEvent {

    private int x;
    private int y;
    private int clickType;
    private boolean moveCursor;

    public MouseClickEvent(int x, int y, int clickType, boolean moveCursor){
        this.x = x;
        this.y = y;
        this.clickType = clickType;
        this.moveCursor = moveCursor;
    }

    public int getX(){return x;}
    public int getY(){return y;}
    public int getClickType(){return clickType;}
    public boolean isMoveCursor(){return moveCursor;}
}
