package app.util;

import java.util.TimerTask;

/**
 * Adapts a Runnable to a TimerTask so it can be scheduled on a Timer.
 */
class DelayedTaskRunner extends TimerTask {
    private final Runnable action;

    DelayedTaskRunner(Runnable action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.run();
    }
}
