package app.util;

/**
 * Receives the path of the image the user chose, or "" when the choice was cancelled.
 */
public interface ImageResultCallback {
    void onResult(String path);
}
