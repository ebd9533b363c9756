package app.util;

/**
 * Callback that receives a result as a raw JSON string.
 */
public interface ResultListener {
    void onResult(String json);
}
