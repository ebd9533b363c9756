package app.actions.mouse.messages;

/**
 * Bus message: the mouse location the Windows services reported.
 */
public class Replacement {

	private final int x;
	private final int y;

	public Replacement(int x, int y) {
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
