package app.util;

/**
 * The shared image cache under the name some callers use.
 */
public class ImageLoader {

    public static ImageCache getInstance() {
        return ImageCache.getInstance();
    }
}
