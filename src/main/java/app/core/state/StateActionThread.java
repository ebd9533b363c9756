package app.core.state;

import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.core.state.event.StateChangeEvent;
import app.util.EventBusHolder;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;

/**
 * Listens for events and runs them against the current page of every connection, each on its own thread.
 */
public class StateActionThread extends Thread {

    /**
     * Only ever read in this class; nothing shown sets it to false, so the loop below runs for the
     * life of the process.
     */
    private boolean running = true;

    public StateActionThread() {
        // Registering in the constructor hands "this" to the bus before the object is fully built,
        // so events may arrive before start() is called.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void run() {
        // Sleeps in 100 ms steps only to keep the thread alive; all work happens on the bus
        // callbacks.
        while (running) {
            ThreadUtils.sleep(100L);
        }
    }

    @Subscribe
    public void onEvent(Config event) {
        dispatchAction(event);
    }

    private void dispatchAction(Config event) {
        // The three monitoring states below change often, so their events are dropped here before
        // any per-connection thread is spawned. The CPU state goes on: the OBS CPU event of a
        // button sets its title from it.
        if ((event != null) && (event instanceof StateChangeEvent)) {
            switch (((StateChangeEvent) (event)).getCombined()) {
                case "STATE_OBS_FREE_DISC":
                case "STATE_OBS_MEMORY_USAGE":
                case "STATE_OBS_FPS":
                    return;
            }
        }
        // Each page is processed once per event even when several connections show it, so buttons
        // on a shared page are not run twice.
        ArrayList<String> processedPages = new ArrayList<>();
        for (ClientConnection clientConnection : ConnectionManager.getInstance().getConnections()) {
            // Keyed on the page name at the time of the loop; the thread below reads the current
            // page again, which may have changed since.
            if (processedPages.contains(clientConnection.getCurrentPage())) continue;

            processedPages.add(clientConnection.getCurrentPage());

            // One thread per distinct page, so a slow page cannot hold back the others or the bus
            // thread.
            new Thread(() -> {
                // skip devices that are not ready
                if (!clientConnection.isDeviceReady()) return;

                String currentPage = clientConnection.getCurrentPage();
                Page page = PageManager.getInstance().getPage(currentPage);
                if (page == null) {
                    Logger.getInstance().logInfo("Action Flow", "Could not find current active page for specific mobile connection, so flow cannot be run. Is your device connected?");
                    return;
                }
                // Settings come from the event itself, so every page sees the same map for one
                // event.
                StringMap settings = event.getInfo();
                if (page != null) {
                    page.applyToAllButtons(event, settings, clientConnection);
                }
            }).start();
        }

    }
}
