/*
 * Defines a one-method callback that implementers supply to receive an image-ready signal.
 */
package app.util;

public interface ImageCallback {
	/**
	 * No image is passed, so implementers must reach it through their own state.
	 */
	public void onImageReady();
}
