/*
 * Holds the latest text and passes it to AppleScriptRunner once more than 100 ms have passed since
 * this object was created, checking every 10 ms on the calling thread until then.
 */
package app.apple;

import app.util.ThreadUtils;

public class SpeechDebouncer {

    private long lastChange = System.currentTimeMillis();

    private String pending = "";

    public void enqueue(String text) {
        pending = text;
        flush();
    }

    private void flush() {
        if (!pending.isBlank()) {
            if (System.currentTimeMillis() - lastChange > 100) {
                AppleScriptRunner.run(pending);
                pending = "";
            } else {
                ThreadUtils.sleep(10);
                flush();
            }
        }
    }
}
