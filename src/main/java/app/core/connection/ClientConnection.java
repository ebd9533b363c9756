/*
 * Keeps the server-side state of one connected device (its identity, screen size, connection kind,
 * upgrades and shown page) and sends it JSON messages over an SSL socket. The constructor wraps
 * the socket in a SocketConnection whose ClientConnectionListener calls back into this object, and
 * start must be called afterwards to run it. Page navigation resolves a target page, applies the
 * free-page limit, records history, posts page-change events, sends a loadPage message and then
 * the button events and values. After cleanup detaches the connection from ConnectionManager, the
 * send calls do nothing.
 */
package app.core.connection;

import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.core.model2.UpdateTrackersEvent;
import app.core.model2.RemoveTrackersEvent;
import app.core.model2.PageHasUpdaterEvent;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.DeviceInfo;
import app.core.model4.LabeledFlag;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.actions2.DeviceType;
import app.core.actions2.StateUpdateThread;
import app.core.pages.PageManager;
import app.core.state.LocalStates;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.obs.events.ObsUpdateVideoUpdatersEvent;
import app.obs.events.ObsVideoListenerAddEvent;
import app.obs.conditions.ObsSourceOutputToIcon;
import app.obs.event.AutoUpdateEvent;
import app.action.filechange.OnFileChangesEvent;
import app.actions.files.watch.LinkRefsReset;
import app.watch.LinkRef;
import app.action.handlers.KeepIconAsFileAction;
import app.events.page.PageChangedEvent;
import app.plugin.PluginManager;
import app.upgrades.UpgradePrompt;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.ImageUtils;
import app.util.StateEvaluator;
import app.util.StateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class ClientConnection {
    /**
     * Shared by every connection and filled once in the static block below; PONG_MESSAGE is what
     * the listener sends back for each ping.
     */
    public static JSONObject PONG_MESSAGE = new JSONObject();
    public static JSONObject CLOSE_MESSAGE = new JSONObject();

    private ConnectionTransport protocol = ConnectionTransport.UNKNOWN;
    /**
     * Null once cleanup has run; sendMessage and sendPacket check for that and drop the message,
     * while start and cleanup use it without a check.
     */
    private SocketConnection connectionHandler;
    /**
     * Read directly by the listener and written through setState, which also notifies
     * ConnectionManager; the codes used in this package are 0, 3, 991 and 993.
     */
    int state = 0;
    // Device data which we are caching about this client
    private String deviceName = "";
    private String deviceId = "";
    private String deviceIp = "";
    private String actualIp = "";
    private DeviceType deviceType = DeviceType.UNKNOWN;
    private int displayMode = 1;
    // Name from the received payload in handshake
    int connectionType = 0;
    /**
     * These defaults match the fallbacks used when a supplyResolution message lacks deviceWidth or
     * deviceHeight.
     */
    private int maxWidth = 1000;
    private int maxHeight = 667;
    /**
     * Refreshed by every status message and when the state becomes 3; PingPongTask compares it
     * with the clock to detect a silent device.
     */
    long lastPingTime = System.currentTimeMillis();
    /**
     * Runs PingPongTask every 10 seconds once the state becomes 3; cleanup cancels it and sets it
     * to null.
     */
    Timer pingTimer = new Timer();

    /**
     * This is the current page that the client should be on.
     */
    private String currentPage = "";
    /**
     * Passed as the previous page in the plugin page-change event.
     */
    private String previousPage = "";
    /**
     * The one page besides the main page that a connection without the base upgrade may show; set
     * by the first navigation to a path that contains neither (main) nor (Previous Page).
     */
    private String lastAllowedPage = "";
    /**
     * Page ids in visit order, with no two equal neighbours; popPageHistory walks it backwards.
     */
    private ArrayList<String> pageHistory = new ArrayList<>();

    /**
     * Set by the listener's onParams; navigateToPage uses pendingPage once and clears it, and the
     * secondary value is parsed and dispatched as an action after the first delayed page load.
     */
    String pendingPage = "";
    String pendingSecondaryPage = "";

    // Upgrades information
    private HashMap<Integer, UpgradePrompt> pageUpgrades = new HashMap<>();
    /**
     * Upgrade ids used as keys of pageUpgrades and as the labels handleUpgradeInfo reads;
     * isBasePaid looks at icon and sendImage looks at editor.
     */
    private static final int icon = 1;
    private static final int pages  = 101;
    private static final int pagesPlus = 201;
    private static final int editor = 601;
    private static final int sizes = 501;
    private static final int imports = 701;

    static {
        PONG_MESSAGE.put("type", "pong");
        CLOSE_MESSAGE.put("type", "close");
        CLOSE_MESSAGE.put("msg", "Timeout");
        CLOSE_MESSAGE.put("reason", 2);
    }

    /**
     * The SocketConnection gets a listener bound to this object and to the same socket; it is not
     * started here, start does that.
     */
    public ClientConnection(SSLSocket alreadyReadSocket, ConnectionTransport protocol) {
        this.protocol = protocol;
        // Stop a previous connection thread if one is still set
        if (connectionHandler != null) {
            try {
                connectionHandler.shutdown();
            } catch (Exception e) {
                Logger.getInstance().logError("MultipleConnection", "Connection Thread still running, force killing it failed...");
            }
        }
        // Make a new thread to accept incoming messages on
        this.connectionHandler = new SocketConnection(alreadyReadSocket, new ClientConnectionListener(this, alreadyReadSocket));
    }

    /**
     * Two passes over the grid of the page named by currentPage: every button state is evaluated
     * first, and only then is each change action's slider value sent. The page must exist in
     * PageManager, and its column and row counts bound both loops.
     */
    final void runPageActions() {
        Page currentPage = PageManager.getInstance().getPage(this.currentPage);
        currentPage.getPath();
        // Evaluate the states of every button first
        for (int col = 0; col < currentPage.getColumns(); col++) {
            for (int row = 0; row < currentPage.getRows(); row++) {
                StateEvaluator.evaluateStates(currentPage.getButton(col, row), currentPage, new Coordinate(col, row), this);
            }
        }
        // Then send the current values of the change actions
        for (int col = 0; col < currentPage.getColumns(); col++) {
            for (int row = 0; row < currentPage.getRows(); row++) {
                ButtonConfig btn = currentPage.getButton(col, row);
                for (Action2 actionModel : btn.getChangeActions()) {
                    StateSystem.getInstance().sendSliderValue(actionModel, this);
                }
            }
        }
    }

    /**
     * Logs the old state before setState replaces it, so the entry reads, for example, 3 -> 0, and
     * then cleans up.
     */
    protected void disconnectWithReason(String reason) {
        Logger.getInstance().logInfo("MultipleConnection", "State Changed: " + this.state + " -> 0 (" + reason + ")");
        setState(0);
        cleanup();
    }

    /**
     * Removes this connection from ConnectionManager before the socket handler shuts down; with
     * the handler and timer set to null, later sends are dropped and no more ping checks run.
     */
    protected void cleanup() {
        ConnectionManager.getInstance().removeConnection(this);
        this.connectionHandler.shutdown();
        this.connectionHandler = null;
        this.pingTimer.cancel();
        this.pingTimer = null;
    }

    protected void setResolution(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
    }

    /**
     * Builds a multi-line log entry in which each line after the first is indented by a fixed run
     * of spaces; the type comes from connectionTypeName.
     */
    protected void logConnectionDetails() {
        String paddedString = "                                            ";
        String output = "New Device Connected!\n" +
                paddedString + "Type:         " + connectionTypeName(this.connectionType) + "\n" +
                paddedString + "Device Id:    " + this.deviceId + "\n" +
                paddedString + "Device Name:  " + this.deviceName + "\n" +
                paddedString + "Device ip:    " + deviceIp + "\n" +
                paddedString + "Actual ip:    " + actualIp + "\n" +
                paddedString + "Protocol:     " + this.protocol.toString();
        Logger.getInstance().logInfo("MultipleConnection", output);
    }

    /**
     * Maps 1 and 2 to readable names; 0 and any other value give Uninitialised.
     */
    public String connectionTypeName(int type) {
        switch (type) {
            case 1:
                return "Main Connection";
            case 2:
                return "Secondary Connection";
            default:
                return "Uninitialised";
        }
    }

    /**
     * Reads six upgrade flags keyed by the id constants written as strings, for example
     * upgrades.101 for pages. A missing key counts as false, so a message that lists only some ids
     * sets the others to not accepted, and a message without upgrades changes nothing.
     */
    protected void handleUpgradeInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("upgrades")) {
                JSONObject upgradeData = jsonObject.getJSONObject("upgrades");
                ArrayList<LabeledFlag> newUpgrades = new ArrayList<>();
                newUpgrades.add(new LabeledFlag("" + this.icon, upgradeData.optBoolean("" + this.icon, false)));
                newUpgrades.add(new LabeledFlag("" + this.pages, upgradeData.optBoolean("" + this.pages, false)));
                newUpgrades.add(new LabeledFlag("" + this.pagesPlus, upgradeData.optBoolean("" + this.pagesPlus, false)));
                newUpgrades.add(new LabeledFlag("" + this.sizes, upgradeData.optBoolean("" + this.sizes, false)));
                newUpgrades.add(new LabeledFlag("" + this.editor, upgradeData.optBoolean("" + this.editor, false)));
                newUpgrades.add(new LabeledFlag("" + this.imports, upgradeData.optBoolean("" + this.imports, false)));
                applyUpgrades(newUpgrades);
            }
            jsonObject.has("anchor");
        }
    }

    /**
     * Labels must be numeric strings, because Integer.parseInt throws otherwise; labels with no
     * matching prompt are ignored, and a null list only creates the prompts.
     */
    protected void applyUpgrades(ArrayList<LabeledFlag> upgrades) {
        // The six prompts are created on the first call only, so later calls update the same
        // objects.
        if (this.pageUpgrades.size() < 1) {
            this.pageUpgrades.put(this.icon, new UpgradePrompt(this.icon));
            this.pageUpgrades.put(this.pages, new UpgradePrompt(this.pages));
            this.pageUpgrades.put(this.pagesPlus, new UpgradePrompt(this.pagesPlus));
            this.pageUpgrades.put(this.editor, new UpgradePrompt(this.editor));
            this.pageUpgrades.put(this.sizes, new UpgradePrompt(this.sizes));
            this.pageUpgrades.put(this.imports, new UpgradePrompt(imports));
        }
        if (upgrades != null) {
            for (LabeledFlag upgrade : upgrades) {
                int itemKey = Integer.parseInt(upgrade.getLabel());
                UpgradePrompt promptRef = this.pageUpgrades.get(itemKey);
                if (promptRef != null) {
                    promptRef.setAccepted(upgrade.isEnabled());
                }
            }
        }
    }

    /**
     * Does nothing once cleanup has nulled the handler; isImportant is passed on to the handler.
     */
    public void sendMessage(String message, boolean isImportant) {
        if (this.connectionHandler != null) {
            this.connectionHandler.sendMessage(message, isImportant);
        }
    }

    /**
     * Queues the packet on the handler, or drops it after cleanup.
     */
    public void sendPacket(OutgoingMessage pck, boolean isImportant) {
        if (this.connectionHandler != null) {
            this.connectionHandler.queueMessage(pck);
        }
    }

    /**
     * Must be called once after construction to start the SocketConnection; after cleanup the
     * handler is null.
     */
    public void start() {
        this.connectionHandler.start();
    }

    // Getters and setters

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int type) {
        this.connectionType = type;
    }

    public String getActualIp() {
        return actualIp;
    }

    public void setActualIp(String actualIp) {
        this.actualIp = actualIp;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getState() {
        return state;
    }

    /**
     * ConnectionManager is notified on every call, even when the value does not change.
     */
    public void setState(int state) {
        this.state = state;
        ConnectionManager.getInstance().updateConnectionState();
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Sends the current page to the device, plus all the needed data and events.
     * A packet with a pageId switches to that page first.
     */
    public void navigateToPage(DeviceInfo pck) {
        // The page the device shows before this call; it becomes previousPage and is restored if
        // the free-page check rejects the target.
        String shownPage = this.currentPage;
        // A pageId other than getCurrentPage (in any case) selects the target; getCurrentPage or a
        // null packet keeps the current page and sends it again.
        if (pck != null && pck.getPageData().has("pageId") && !pck.getPageData().getString("pageId").equalsIgnoreCase("getCurrentPage")) {
            this.previousPage = this.currentPage;
            this.currentPage = pck.getPageData().getString("pageId");
        }
        // With a non-blank target, only a pending page may replace it. With a blank target the
        // order is: pending page, then the default page for main connections, then the saved pages
        // for the device id and the device name, then the main file.
        if (this.currentPage != null && !this.currentPage.isBlank()) {
            // A pending page replaces the current page once
            if (!this.pendingPage.isBlank()) {
                this.currentPage = this.pendingPage;
                this.pendingPage = "";
            }
            this.previousPage = shownPage;
        } else {
            if (!this.pendingPage.isBlank()) {
                this.currentPage = this.pendingPage;
                this.pendingPage = "";
            }
            // Main connections fall back to the default page
            if (this.connectionType == 1 && (this.currentPage == null || this.currentPage.isBlank())) {
                // Example: a main connection with no pageId and no pending page opens the
                // preference default page, while a secondary connection goes on to the saved-page
                // lookups.
                this.currentPage = Pref.getInstance().getDefaultPage();
            }
            // If still not set, look up the saved page of the device, else use the main page
            if (this.currentPage == null || this.currentPage.isBlank()) {
                this.currentPage = ConnectionManager.getInstance().lookupConnectionName(this.deviceId);
                if (this.currentPage == null || this.currentPage.isBlank()) {
                    // Try with the device name
                    this.currentPage = ConnectionManager.getInstance().lookupConnectionName(this.deviceName);
                }
                // If no saved page, revert to main
                if (this.currentPage == null || this.currentPage.isBlank()) {
                    // The main file is opened, while the preference default page is what gets
                    // added to the StateManager history.
                    this.currentPage = AppPaths.mainFileName;
                    StateManager.getInstance().addHistory(Pref.getInstance().getDefaultPage());
                }
            }
        }
        // If the id names no page, PageManager's own current page is sent instead;
        // this.currentPage keeps the unmatched id until openPage replaces it.
        Page currentPage = PageManager.getInstance().getPage(this.currentPage);
        if (currentPage == null) {
            // Fall back to the current page of the page manager
            currentPage = PageManager.getInstance().getCurrentPage();
        }
        if (currentPage != null) {
            // Free-page limit: without the base upgrade, once lastAllowedPage is set, only that
            // path or a page titled (main) may open. Example: lastAllowedPage is work.tml and the
            // target is games.tml titled games, so the switch is logged and refused; a target
            // titled (main) passes.
            if (!this.isBasePaid() && this.lastAllowedPage != null && !this.lastAllowedPage.isBlank() && !this.lastAllowedPage.equalsIgnoreCase(currentPage.getPath())) {
                if (!currentPage.getTitle().equalsIgnoreCase("(main)")) {
                    Logger.getInstance().logError("Page Navigation", "Not allowed to switch to page " + currentPage.getTitle() + ". Your free pages are already in use. Maximum of 2 pages (including (main)) are accessible in the free base version of Touch Portal.");
                    // The device keeps the page it shows
                    this.currentPage = shownPage;
                    return;
                }
            }
            // Store page in the internal history
            pushPageHistory(this.currentPage);
            // The main page and the Previous Page entry never take the allowed slot.
            if (!currentPage.getPath().contains("(main)") && !currentPage.getPath().contains("(Previous Page)")) {
                this.lastAllowedPage = currentPage.getPath();
            }
            // openPage compares with the page the device showed, so a switch posts its event
            this.currentPage = shownPage;
            // openPage sets currentPage to the page's path, which may differ from the id used for
            // the lookup and the history.
            openPage(currentPage.getPath());
            Logger.getInstance().logInfo("MultipleConnection", "Refreshing Page on mobile (" + this.deviceIp + ")...");
            JSONObject pageMessage = new JSONObject();
            pageMessage.put("type", "loadPage");
            pageMessage.put("pageJson", currentPage.toExportJson());
            this.sendMessage(pageMessage.toString(), false);
            // A null device id is sent to plugins as an empty string.
            PluginManager.getInstance().postPageChangeEvent(currentPage.getPath(), this.previousPage, getDeviceIp(), getDeviceName(), getDeviceId() != null ? getDeviceId() : "");
            postPageElementEvents(currentPage);
            // Set all button states
            this.runPageActions();
        } else {
            Logger.getInstance().logError("MultipleConnection", "Could not send page back, it does not exist. - " + this.currentPage);
        }
    }

    /**
     * Posts the events of the event actions of every button on the page,
     * and sends the current values of the change actions.
     */
    private void postPageElementEvents(Page currentPage) {
        // For every button, each event action is turned into a bus event chosen by its type, and
        // each change action's current numeric value is sent as a cval message keyed by its hint.
        for (int col = 0; col < currentPage.getColumns(); col++) {
            for (int row = 0; row < currentPage.getRows(); row++) {
                ButtonConfig btn = currentPage.getButton(col, row);
                for (Action2 actionModel : btn.getEventActions()) {
                    // Enabled auto-update actions register a tracker with their value; disabled
                    // ones remove any tracker at that cell.
                    if (actionModel instanceof AutoUpdateEvent autoUpdateEvent) {
                        if (autoUpdateEvent.isEnabled()) {
                            EventBusHolder.getBus().post(new PageHasUpdaterEvent(col, row, autoUpdateEvent.getValue(), currentPage.getPath(), true));
                        } else {
                            EventBusHolder.getBus().post(new RemoveTrackersEvent(col, row, currentPage.getPath()));
                        }
                    } else if (actionModel instanceof ObsSourceOutputToIcon) {
                        ObsSourceOutputToIcon actionReference = ((ObsSourceOutputToIcon) actionModel);
                        EventBusHolder.getBus().post(new ObsVideoListenerAddEvent(col, row, actionReference.getSourceName(), actionReference.getIntervalMillis(), actionReference.getQuality(), currentPage.getPath()));
                    } else if (actionModel instanceof OnFileChangesEvent) {
                        OnFileChangesEvent actionReference = ((OnFileChangesEvent) actionModel);
                        // Placeholders in the watched file path are resolved with no extra
                        // variables before the link is posted; the KeepIconAsFileAction path below
                        // is posted as stored.
                        EventBusHolder.getBus().post(new LinkRef(currentPage.getPath(), StateManager.resolvePlaceholders(actionReference.getFilePath(), (StringMap) null)));
                    } else if (actionModel instanceof KeepIconAsFileAction) {
                        KeepIconAsFileAction actionReference = ((KeepIconAsFileAction) actionModel);
                        EventBusHolder.getBus().post(new LinkRef(currentPage.getPath(), actionReference.getFilePath()));
                        // Also sends the icon straight to this device.
                        actionReference.sendButtonIcon(currentPage, col, row, this);
                    }
                }
                for (Action2 actionModel : btn.getChangeActions()) {
                    String id = actionModel.getHint();
                    sendValue(id, StateSystem.getInstance().getNumeric(id));
                }
            }
        }
        // Posted once after the whole grid, so they follow every per-button event of this page.
        EventBusHolder.getBus().post(new UpdateTrackersEvent());
        EventBusHolder.getBus().post(new ObsUpdateVideoUpdatersEvent());
        EventBusHolder.getBus().post(new LinkRefsReset());
    }

    /**
     * Example: sendValue with vol and 0.5 sends an ordinary message with type cval, id vol and val
     * 0.5.
     */
    public void sendValue(String id, double value) {
        JSONObject response = new JSONObject();
        response.put("type", "cval");
        response.put("id", id);
        response.put("val", value);
        sendMessage(response.toString(), false);
    }

    /**
     * Used to save each page the user hits in an internal history
     */
    private void pushPageHistory(String page) {
        // Only a repeat of the last entry is skipped: with [A, B], pushing B changes nothing and
        // pushing A gives [A, B, A].
        if (pageHistory.size() > 0 && pageHistory.get(pageHistory.size() - 1).equals(page)) {
            return;
        }
        pageHistory.add(page);
    }

    /**
     * Drops the newest entry and returns the one before it, so [A, B, C] gives B and leaves [A,
     * B]. With one entry or none, the list is left as it is and null is returned.
     */
    public String popPageHistory() {
        if (pageHistory.size() > 1) {
            pageHistory.remove(pageHistory.size() - 1);
            return pageHistory.get(pageHistory.size() - 1);
        }
        return null;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * Sets the current page and posts a PageChangedEvent when the page changed.
     */
    public void openPage(String path) {
        // The comparison below ignores case: switching from Work.tml to work.tml stores the new
        // spelling but posts no event.
        Logger.getInstance().logWarn("Pages", "Navigating to " + path + " on device " + deviceIp);
        // Only notify to listeners if this value differs from active
        boolean notify = !path.equalsIgnoreCase(this.currentPage);
        // Change the active page
        this.currentPage = path;
        if (notify) {
            PageChangedEvent event = new PageChangedEvent(this.currentPage);
            // Add some details via a map
            StringMap details = new StringMap();
            int lastSepIndex = this.currentPage.lastIndexOf(File.separator);
            // The page name is the text after the last separator with .tml removed; with / as
            // separator, pages/work.tml gives work, and a path with no separator is used whole.
            String pageName = this.currentPage.substring(lastSepIndex + 1).replace(".tml", "");
            details.put(LocalStates.lastPageNameSwitched.key, pageName);
            details.put(LocalStates.lastPagePathSwitched.key, this.currentPage);
            details.put(LocalStates.lastPageSwitchIdDeviceOrigin.key, this.deviceId);
            event.setInfo(details);
            EventBusHolder.getBus().post(event);
        }
    }

    /**
     * Method to send page to device, plus all the needed data and events needed
     */
    public void sendPage(Page page) {
        // Works like navigateToPage for a Page that is already resolved, with the same free-page
        // check and allowed-slot rule. A refused page leaves currentPage untouched, the history is
        // pushed after openPage so it holds the path, and runPageActions is not called here.
        if (page != null) {
            if (!this.isBasePaid() && this.lastAllowedPage != null && !this.lastAllowedPage.isBlank() && !this.lastAllowedPage.equalsIgnoreCase(page.getPath())) {
                if (!page.getTitle().equalsIgnoreCase("(main)")) {
                    Logger.getInstance().logError("Page Navigation", "Not allowed to switch to page " + page.getTitle() + ". Your free pages are already in use. Maximum of 2 pages (including (main)) are accessible in the free base version of Touch Portal.");
                    return;
                }
            }
            if (!page.getPath().contains("(main)") && !page.getPath().contains("(Previous Page)")) {
                this.lastAllowedPage = page.getPath();
            }
            // Saved before openPage overwrites currentPage, so the plugin event gets the page that
            // was shown.
            this.previousPage = this.currentPage;
            this.openPage(page.getPath());
            pushPageHistory(this.currentPage);
            Logger.getInstance().logInfo("MultipleConnection", "Sending page data to mobile (" + this.getDeviceIp() + ") for Page " + page.getTitle());
            JSONObject pageMessage = new JSONObject();
            pageMessage.put("type", "loadPage");
            pageMessage.put("pageJson", page.toExportJson());
            this.sendMessage(pageMessage.toString(), false);
            PluginManager.getInstance().postPageChangeEvent(page.getPath(), this.previousPage, this.deviceIp, this.deviceName, this.deviceId != null ? this.deviceId : "");
            postPageElementEvents(page);
        } else {
            Logger.getInstance().logError("MultipleConnection", "Could not send page back, it does not exist. - " + this.currentPage);
        }
    }

    /**
     * Sends a button title update for the given page through a StateUpdateThread.
     */
    public void sendButtonTitle(Page page, Coordinate coordinate, String title) {
        // Sends through a new StateUpdateThread targeted by the page path rather than through this
        // connection's handler.
        StateUpdateThread updateThread = new StateUpdateThread(null);
        updateThread.setTargetId(page.getPath());
        JSONObject payload = new JSONObject();
        payload.put("type", "updateButtonTitle");
        payload.put("btnX", coordinate.x);
        payload.put("btnY", coordinate.y);
        payload.put("btnTitle", title);
        payload.put("pageTitle", page.getTitle());
        updateThread.addPayload(payload);
        updateThread.start();
    }

    /**
     * Method to send icon/bitmap data of a button to the client
     */
    public void sendImageUpload(String pageName, int col, int row, File imgData, String fileName, boolean icon) {
        // Wraps the Base64 file content with its grid position and page path. With icon true the
        // name carries the ia_ prefix exactly once: x.png becomes ia_x.png, and ia_x.png stays as
        // it is.
        JSONObject outgoingMessage = new JSONObject();
        outgoingMessage.put("type", "imageUpload");
        JSONObject outgoingPayload = new JSONObject();
        outgoingPayload.put("requiresIconEditorUpgrade", icon);
        outgoingPayload.put("gridPositionX", col);
        outgoingPayload.put("gridPositionY", row);
        outgoingPayload.put("pagePath", pageName);
        outgoingPayload.put("imageData", FileUtil.encodeBase64(imgData));
        if (icon) {
            if (fileName.startsWith("ia_")) {
                outgoingPayload.put("imageName", fileName);
            } else {
                outgoingPayload.put("imageName", "ia_" + fileName);
            }
        } else {
            outgoingPayload.put("imageName", fileName);
        }
        outgoingMessage.put("data", outgoingPayload);
        sendMessage(outgoingMessage.toString(), false);
    }

    /**
     * Sends the image of a button on the current page, and its ia_ version when the icon editor upgrade is present.
     */
    public void sendImage(int col, int row, String imgData) {
        // Worked cases with the editor upgrade: ia_x.png is sent if it exists in the icons folder,
        // and x.png is sent from the icons folder or by hash, then ia_x.png as well if present.
        // Without the upgrade an ia_ name sends nothing, and x.png sends only itself.
        boolean hasIconUpgrade = false;
        // Ensure upgrade token is valid
        if (this.pageUpgrades.get(editor) != null) {
            // Being available counts the same as being accepted here.
            hasIconUpgrade = this.pageUpgrades.get(editor).isAccepted() || this.pageUpgrades.get(editor).isAvailable();
        }
        // ia_ images are only sent with the upgrade
        if (hasIconUpgrade && imgData.startsWith("ia_")) {
            String fullPath = AppPaths.getIconsFolder() + File.separator + imgData;
            File file = new File(fullPath);
            if (file.exists()) {
                sendImageUpload(this.currentPage, col, row, file, imgData, true);
            }
        } else if (!imgData.startsWith("ia_")) {
            String fullPath = AppPaths.getIconsFolder() + File.separator + imgData;
            File file = new File(fullPath);
            // The hash lookup key is the name with .png and .jpg removed, so abc.png becomes abc.
            if (!file.exists()) {
                // Fall back to the image stored by hash
                file = ImageUtils.getFileByHash(imgData.replace(".png", "").replace(".jpg", ""));
            }
            if (file.exists()) {
                sendImageUpload(this.currentPage, col, row, file, imgData, false);
            } else if (!imgData.isBlank()) {
                // Notify if pic is missing, ignore if we got no icon set
                Logger.getInstance().logError("MultipleConnection", "Could not send image to mobile because it does not exist: " + file.getAbsolutePath() + " (" + imgData + ")");
            }
        }
        // Try send ia_ version as well
        if (hasIconUpgrade && !imgData.startsWith("ia_")) {
            String fullPath = AppPaths.getIconsFolder() + File.separator + "ia_" + imgData;
            File file = new File(fullPath);
            if (file.exists()) {
                sendImageUpload(this.currentPage, col, row, file, "ia_" + imgData, true);
            }
        }
    }

    public HashMap<Integer, UpgradePrompt> getUpgrades() {
        return this.pageUpgrades;
    }

    /**
     * False until applyUpgrades has created the prompts; after that, the accepted flag of the icon
     * id.
     */
    public boolean isBasePaid() {
        if (this.pageUpgrades.get(this.icon) == null) {
            return false;
        }
        return this.pageUpgrades.get(this.icon).isAccepted();
    }

    public void sendButtonUpdate(Page page, int col, int row) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", "updateButton");
        jsonObject.put("pagename", page.getTitle());
        // Add tile by direct grid position
        jsonObject.put("x", col);
        jsonObject.put("y", row);
        // Apply data
        jsonObject.put("data", page.getButton(col, row).toJsonObject());
        sendMessage(jsonObject.toString(), false);
    }

    /**
     * Retargets the allowed page when it equals find, ignoring case; any other value is left
     * unchanged.
     */
    public void replaceLastPage(String find, String replacement) {
        if (this.lastAllowedPage.equalsIgnoreCase(find)) {
            this.lastAllowedPage = replacement;
        }
    }

    public void sendBackground(Page page) {
        // Sent only while the device shows this page, compared by path ignoring case.
        if (this.currentPage.equalsIgnoreCase(page.getPath())) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "updatePageBackground");
            jsonObject.put("pagename", page.getTitle());
            jsonObject.put("backgroundImageName", page.getBackgroundImage());
            sendMessage(jsonObject.toString(), false);
        }
    }

    public void refreshPageIfCurrent(Page page) {

        // Broadcasts only when this device shows the page, compared by path ignoring case.
        if (this.currentPage.equalsIgnoreCase(page.getPath())) {
            page.broadcastPageLoaded();
            page.broadcastButtonEvents();
        }

    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Checks whether the device name, ip and type have been set
     */
    public boolean isDeviceReady() {
        // The device name and ip must be non-null, because isBlank is called on them.
        return !(getDeviceName().isBlank() || getDeviceIp().isBlank() || getDeviceType() == DeviceType.UNKNOWN);
    }

    public ConnectionTransport getProtocol() {
        return this.protocol;
    }
}
