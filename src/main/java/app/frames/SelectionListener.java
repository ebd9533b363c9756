/*
 * Receives the dotted path a JsonSelector builds, such as items[2].name.
 */
package app.frames;

public abstract interface SelectionListener {
	public abstract void onSelected(String path);
}
