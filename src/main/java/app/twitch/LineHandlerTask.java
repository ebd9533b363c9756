/*
 * Runnable that hands one received chat line to its client's handleLine, so line handling can be
 * queued on the JavaFX thread.
 */
package app.twitch;

class LineHandlerTask implements Runnable {

    final TwitchChatClient client;

    private final String line;

    LineHandlerTask(TwitchChatClient twitchChatClient, String line) {
        super();
        this.client = twitchChatClient;
        this.line = line;
    }

    @Override
    public void run() {
        client.handleLine(line);
    }

}
