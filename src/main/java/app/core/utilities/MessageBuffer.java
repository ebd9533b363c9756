/*
 * Process-wide singleton holding a list of text messages that callers append to, read and clear.
 */
package app.core.utilities;

import java.util.ArrayList;

public class MessageBuffer {
    private static MessageBuffer instance;
    private ArrayList<Object> pendingObjects = new ArrayList<>();
    private ArrayList<Object> cachedObjects = new ArrayList<>();
    private ArrayList<String> messages = new ArrayList<>();

    private MessageBuffer() { }

    public static MessageBuffer getInstance() {
        if (instance == null) {
            synchronized (MessageBuffer.class) {
                if (instance == null) {
                    instance = new MessageBuffer();
                }
            }
        }
        return instance;
    }

    /**
     * Clears only the pending objects; cached objects and messages stay.
     */
    public void clearObjects() {
        pendingObjects.clear();
    }

    public void addMessage(String message) {
        messages.add(message);
    }
    public void clearMessages() {
        messages.clear();
    }
    /**
     * Returns the live list rather than a copy, so changes made by the caller show up in the
     * buffer.
     */
    public ArrayList<String> getMessages() {
        return messages;
    }
}
