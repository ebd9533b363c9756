package app.actions.mouse.messages;

/**
 * Bus message: the mouse location the Windows services reported.
 */
public class MouseLocationMessage {

	private final int x;
	private final int y;

	public MouseLocationMessage(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
