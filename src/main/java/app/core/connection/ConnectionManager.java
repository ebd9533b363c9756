/*
 * Keeps the process-wide list of live client connections and sends page, button, image and webview
 * updates out to them, mostly filtered by each connection's current page path. Listener threads
 * pass accepted sockets to handleIncomingSocket, which registers and starts a ClientConnection;
 * removeConnection drops one and recomputes state. refresh reloads saved default pages from Pref
 * and adds a blank entry for each connected device name and id not yet mapped, and saveConnections
 * writes the list back. updateConnectionState derives connected and authorized from connection
 * states and from the upgrade check held in ready.
 */
package app.core.connection;

import app.core.actions2.StateUpdateThread;
import app.core.device.model.DeviceModelBase;
import app.core.controls.AppPaths;
import app.core.controls.transfer.FileTransferType;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.upgrades.UpgradePrompt;
import app.util.EventBusHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

/**
 * Process-wide registry of client connections and of per-device default pages. The connection list
 * is copied on each change, so an iteration keeps a stable list; the saved-page list
 * is a plain ArrayList with no locking, so callers on different threads share it unguarded.
 */
public class ConnectionManager {
    /**
     * Created lazily by getInstance; the private constructor means no other instance can be made.
     */
    private static ConnectionManager instance = null;

    /**
     * Set while load runs, so a second concurrent caller skips the refresh instead of running it
     * twice.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private CopyOnWriteArrayList<ClientConnection> connections = new CopyOnWriteArrayList<ClientConnection>();
    /**
     * Replaced on each refresh by the list Pref returns, then extended in place by
     * registerSavedConnections.
     */
    private ArrayList<ConnectionDefaultPage> savedConnections = new ArrayList<ConnectionDefaultPage>();
    private boolean connected = false;
    /**
     * Starts as the upgrade check for feature 1; ensureAvailable repeats that check only while
     * this is false.
     */
    private boolean ready = new UpgradePrompt(1).isAvailable();

    private boolean authorized = false;

    private ConnectionManager() { }

    /**
     * Creation is double-checked under the class lock. Every caller that saw a null instance then
     * calls load, and the loading flag keeps overlapping calls from refreshing at once.
     */
    public static ConnectionManager getInstance() {
        if (instance == null) {
            synchronized (ConnectionManager.class) {
                if (instance == null) {
                    instance = new ConnectionManager();
                }
            }

            if (instance != null) {
                instance.load();
            }
        }

        return instance;
    }

    public void load() {
        // compareAndSet lets one thread in; the others return at once without waiting for the
        // refresh to finish.
        if (loading.compareAndSet(false, true)) {
            refresh();
            loading.set(false);
        }
    }

    /**
     * The saved list is reloaded first, so registerSavedConnections compares live connections with
     * the stored mappings and not with stale ones.
     */
    public void refresh() {
        savedConnections = Pref.getInstance().getDefPages();
        registerSavedConnections();
    }

    private void registerSavedConnections() {
        // Each connection yields two entries, one keyed by device name and one by device id, so a
        // page can later be mapped to either.
        for (ClientConnection connection : connections) {
            addSavedConnection(connection.getDeviceName(), ConnectionType.CONNECTION_WITH_DEVICENAME);
            addSavedConnection(connection.getDeviceId(), ConnectionType.CONNECTION_WITH_INSTANCENAME);
        }
    }

    /**
     * Adds a blank-page entry unless an entry with the same name, ignoring case, already has a
     * non-blank page. The type is not compared, so a non-blank entry of either type blocks the new
     * one. Example: with ('Tablet', 'main') saved, 'TABLET' adds nothing; with ('Tablet', '')
     * saved, a blank 'TABLET' entry is still added.
     */
    private void addSavedConnection(String name, ConnectionType type) {
        boolean found = false;
        for (ConnectionDefaultPage saved : savedConnections) {
            if (saved.getName().equalsIgnoreCase(name) && !saved.getPage().isBlank()) {
                found = true;
            }
        }

        if (found == false) {
            ConnectionDefaultPage page = new ConnectionDefaultPage(name, type, "");
            savedConnections.add(page);
        }
    }

    /**
     * Called by both listener threads for each accepted socket; the connection joins the list
     * before start is called, so broadcasts can reach it from then on.
     */
    public void handleIncomingSocket(SSLSocket socket, ConnectionTransport type) {
        Logger.getInstance().logInfo("MultipleConnection", "Incoming " + type.toString() + " connection, processing... " + socket.getInetAddress().getHostAddress());

        // Check for same IP already connected
        ClientConnection currentPossibleConnection = findConnectionByAddress(socket.getInetAddress().getHostAddress());
        if (currentPossibleConnection != null) {
            Logger.getInstance().logInfo("MultipleConnection", "Active Connection object found for device, attempt will be ignored...");
        }

        // Setup connections
        ClientConnection clientConnection = new ClientConnection(socket, type);
        connections.add(clientConnection);
        clientConnection.start();
    }

    /**
     * Linear scan that returns the first connection whose device IP equals ip, ignoring case, or
     * null.
     */
    private ClientConnection findConnectionByAddress(String ip) {
        for (ClientConnection connection : connections) {
            if (connection.getDeviceIp().equalsIgnoreCase(ip)) {
                return connection;
            }
        }

        return null;
    }

    public List<ClientConnection> getConnections() {
        return connections;
    }

    public void removeConnection(ClientConnection connection) {
        connections.remove(connection);
        refresh();

        EventBusHolder.getBus().post(new DeviceModelBase());
        updateConnectionState();
    }

    public ArrayList<ConnectionDefaultPage> getSavedConnections() {
        return savedConnections;
    }

    public void saveConnections() {
        Pref.getInstance().setDefPages(savedConnections);
    }

    /**
     * Entries of type CONNECTION_WITH_INSTANCENAME win over CONNECTION_WITH_DEVICENAME. With
     * ('Tab', instance, 'p1') and ('Tab', device, 'p2'), looking up 'tab' returns 'p1'. With no
     * match the result is an empty string, and a matching entry with a blank page is returned
     * blank rather than skipped.
     */
    public String lookupConnectionName(String name) {
        String result = "";

        // Try id match first
        for (ConnectionDefaultPage saved : savedConnections) {
            if (saved.getConnectionType() == ConnectionType.CONNECTION_WITH_INSTANCENAME) {
                if (saved.getName().equalsIgnoreCase(name)) {
                    return saved.getPage();
                }
            }
        }

        // Try name match second
        for (ConnectionDefaultPage saved : savedConnections) {
            if (saved.getConnectionType() == ConnectionType.CONNECTION_WITH_DEVICENAME) {
                if (saved.getName().equalsIgnoreCase(name)) {
                    return saved.getPage();
                }
            }
        }

        return result;
    }

    /**
     * Collects each connection's current page and drops duplicates by exact, case-sensitive
     * equality.
     */
    public ArrayList<String> getDeviceNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (ClientConnection connection : connections) {
            if (!names.contains(connection.getCurrentPage())) {
                names.add(connection.getCurrentPage());
            }
        }

        return names;
    }

    /**
     * Sends only when sendAll is true, and then only to the first connection of type 1; with
     * sendAll false nothing is sent.
     */
    public void sendMessage(Page page, boolean sendAll, String deviceName) {
        if (page == null) {
            return;
        }

        ClientConnection targetConnection = null;
        if (sendAll) {
            targetConnection = findActiveConnection();
        }

        if (targetConnection != null) {
            targetConnection.sendPage(page);
        }
    }

    /**
     * Returns the first connection in list order whose connection type is 1, or null when there is
     * none.
     */
    public ClientConnection findActiveConnection() {
        for (ClientConnection connection : connections) {
            if (connection.getConnectionType() == 1) {
                return connection;
            }
        }

        return null;
    }

    /**
     * Returns the active connection's current page, or an empty string when no connection has type
     * 1.
     */
    public String getActiveDeviceName() {
        ClientConnection connection = findActiveConnection();
        if (connection == null) {
            return "";
        }

        return connection.getCurrentPage();
    }

    public void sendFile(int dest, String pageTarget, File file, int btnX, int btnY, String image) {
        for (ClientConnection connection : connections) {
            // Every connection receives the upload, whatever page it shows. The final flag is true
            // only for the BUTTON_IMAGE destination.
            connection.sendImageUpload(image, btnX, btnY, file, pageTarget, dest == FileTransferType.BUTTON_IMAGE ? true : false);
        }
    }

    /**
     * Sends the page at AppPaths.mainFileName, not the page named by dest, to every connection
     * whose current page matches dest ignoring case.
     */
    public void sendStateToDevice(String dest) {
        for (ClientConnection connection : connections) {
            if (connection.getCurrentPage().equalsIgnoreCase(dest)) {
                connection.sendPage(PageManager.getInstance().getPage(AppPaths.mainFileName));
            }
        }
    }

    /**
     * Looks the page up once and sends that same object to each connection showing dest; returns
     * quietly if PageManager has no such page.
     */
    public void sendPageToDevice(String dest) {
        Page page = PageManager.getInstance().getPage(dest);
        if (page == null) {
            return;
        }

        for (ClientConnection connection : connections) {
            if (connection.getCurrentPage().equalsIgnoreCase(dest)) {
                connection.sendPage(page);
            }
        }
    }

    /**
     * Only connections whose current page equals the page's path, ignoring case, get the button
     * update; page must not be null.
     */
    public void sendPositionUpdate(Page page, int num, int btnCount) {
        for (ClientConnection connection : connections) {
            if (connection.getCurrentPage().equalsIgnoreCase(page.getPath())) {
                connection.sendButtonUpdate(page, num, btnCount);
            }
        }
    }

    /**
     * Unlike the page-filtered sends, this goes to every connection whatever page it shows.
     */
    public void sendToAll(String page, String originPage) {
        for (ClientConnection connection : connections) {
            connection.replaceLastPage(page, originPage);
        }
    }

    public void sendUpdate(Page page) {
        for (ClientConnection connection : connections) {
            connection.sendBackground(page);
        }
    }

    public void sendRemove(Page page) {
        for (ClientConnection connection : connections) {
            connection.refreshPageIfCurrent(page);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Refreshes ready first, then sets connected when any connection has state 3 and isBasePaid;
     * the first such connection ends the scan.
     */
    public void updateConnectionState() {
        ensureAvailable();

        for (ClientConnection connection : connections) {
            if (connection.getState() == 3) {
                if (connection.isBasePaid()) {
                    connected = true;
                    // Nothing in this class resets authorized, so once a paid connection reaches
                    // state 3 it stays true, while connected can drop back to false.
                    authorized = true;
                    return;
                }
            }
        }

        connected = false;
    }

    /**
     * Once ready is true it is not checked again; only setReady(false) brings the recheck back.
     */
    private void ensureAvailable() {
        if (ready == false) {
            ready = new UpgradePrompt(1).isAvailable();
        }
    }

    public void setReady(boolean value) {
        ready = value;
    }

    public boolean getReady() {
        return ready;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean checkFeature(int featureId) {
        return new UpgradePrompt(featureId).isAvailable();
    }

    /**
     * Reads back the same Pref value that saveConnectionCount stores.
     */
    public int getConnectionLimit() {
        return Pref.getInstance().getMaxFailure();
    }

    /**
     * Counts only connections that report isDeviceReady; with none, zero is stored.
     */
    public void saveConnectionCount() {
        int count = 0;
        for (ClientConnection connection : connections) {
            if (connection.isDeviceReady()) {
                ++count;
            }
        }

        Pref.getInstance().setMaxFailure(count);
    }

    /**
     * For each connection whose current page has a button found by pageTitle, starts its own
     * StateUpdateThread aimed at that page's path. Two connections on the same page therefore
     * start two threads with the same payload. Connections on unknown pages, or on pages without
     * the button, are skipped.
     */
    public void refreshWebview(String pageTitle) {
        for (ClientConnection connection : connections) {
            Page page = PageManager.getInstance().getPage(connection.getCurrentPage());
            if (page != null) {
                Coordinate buttonPosition = page.findButtonPosition(pageTitle);
                if (buttonPosition != null) {
                    StateUpdateThread sut = new StateUpdateThread(null);
                    sut.setTargetId(page.getPath());

                    JSONObject obj = new JSONObject();
                    obj.put("type", "refreshWebview");
                    obj.put("btnX", buttonPosition.x);
                    obj.put("btnY", buttonPosition.y);
                    // The payload's pageTitle holds the page path, not the pageTitle argument used
                    // to find the button.
                    obj.put("pageTitle", page.getPath());
                    sut.addPayload(obj);

                    sut.start();
                }
            }
        }
    }

    /**
     * Same lookup and per-connection thread as refreshWebview, with the URL added under
     * webviewUrl.
     */
    public void loadUrlWebview(String pageTitle, String url) {
        for (ClientConnection connection : connections) {
            Page page = PageManager.getInstance().getPage(connection.getCurrentPage());
            if (page != null) {
                Coordinate buttonPosition = page.findButtonPosition(pageTitle);
                if (buttonPosition != null) {
                    StateUpdateThread sut = new StateUpdateThread(null);
                    sut.setTargetId(page.getPath());

                    JSONObject obj = new JSONObject();
                    obj.put("type", "loadUrlWebview");
                    obj.put("btnX", buttonPosition.x);
                    obj.put("btnY", buttonPosition.y);
                    obj.put("webviewUrl", url);
                    obj.put("pageTitle", page.getPath());
                    sut.addPayload(obj);

                    sut.start();
                }
            }
        }
    }
}
