package app.core.pages;

import app.core.actions.Action2;
import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model3.PagesRefreshEvent;
import app.core.model4.Coordinate;
import app.core.model4.EventData;
import app.core.model4.Page;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.state.StateSystem;
import app.core.utilities.Pref;
import app.flow.browser.Flow;
import app.state.StateDef;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.main.MainStage;
import app.util.EventBusHolder;
import app.util.StateManager;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PageManager.
 */
public class PageManager {
    private PageTree pageStore = new PageTree();
    private HashMap<String, Page> pagesByProcess = new HashMap<String, Page>();
    private HashMap<String, Page> pagesByTitle = new HashMap<String, Page>();
    private String defaultPage = "";
    private ArrayList<String> ignoredPages = new ArrayList<String>();
    private String lastTitle = "";
    private String lastProcess = "";

    private AtomicBoolean refreshing = new AtomicBoolean(false);
    private static PageManager _this;

    // Auto navigation mode: 0 = no auto navigation, 2 = switch to the editing page
    private AtomicInteger mode = new AtomicInteger(0);

    /**
     * Constructor private so that it can be 'singleton'
     */
    private PageManager() {
        EventBusHolder.getBus().register(this);
    }

    /**
     * Static accessor to the singleton instance. The pages are loaded when the instance is first created.
     * 
     * @return the page manager
     */
    public static PageManager getInstance() {

        // Double-checked locking on a non-volatile field. The first caller to see null also calls
        // reload, and reload is guarded by the refreshing flag, so overlapping first calls do not
        // load twice at once.
        if (_this == null) {
            synchronized (PageManager.class) {
                if (_this == null) {
                    _this = new PageManager();
                }
            }
            if (_this != null) {
                _this.reload();
            }
        }
        return _this;
    }

    /**
     * Reload the pages from the file system
     */
    public void reload() {

        // Only one reload runs at a time. A call made while another is running returns at once
        // without reloading, and does not wait for the first to finish.
        if (refreshing.compareAndSet(false, true)) {

            // Clear the data (pages, page rules etc.)
            pagesByProcess.clear();
            pagesByTitle.clear();
            ignoredPages.clear();
            defaultPage = "";
            // Title, process and ignored rules are cleared here but are not rebuilt by loadPages
            // in this class, so they stay empty until addPage or the put methods fill them again.
            mode.set(Pref.getInstance().getVelneTiaWhenEditMode());

            if (!pageFileExists(Pref.getInstance().getStartPage())) {
                String fallbackPage = "(main)";
            }

            loadPages();

            refreshing.set(false);
        }
    }

    /**
     * Wait for PageManager to start processing any queued Refresh events.
     */
    public void waitForRefresh() {
        // Polls every 100 ms with no timeout. Callers block for as long as a reload or single-page
        // refresh holds the flag.
        while (refreshing.get()) {
            ThreadUtils.sleep(100L);
        }
    }

    /**
     * Clear the page store and scan the pages folder again.
     */
    private void loadPages() {
        pageStore.clear();
        pageStore.scanFolder(new File(AppPaths.getPagesFolder()), "");
    }

    /**
     * Reload the given page, or load it from its file if it is not known yet.
     *
     * @param pageName
     *            the page file name
     */
    public void refreshPage(String pageName) {
        waitForRefresh();

        PageEditor editor = pageStore.findPage(pageName);
        if (editor != null) {
            // Waiting and then setting the flag are separate steps, so two threads can both pass
            // waitForRefresh and refresh at the same time.
            refreshing.set(true);
            editor.reload();
            editor.getPage().setPath(pageName);
            refreshing.set(false);

        } else {
            // Page not found, try to load it from file directly
            if (new File(AppPaths.getPagesFolder() + pageName).exists()) {
                loadPageFile(pageName);
            } else {
                Logger.getInstance().logError("Pages", "Failed to locally update page " + pageName);
            }
        }
    }

    /**
     * Load a new page from the given filename.
     *
     * @param pageName
     *            the page file name
     */
    private void loadPageFile(String pageName) {
        pageStore.upsertPage(pageName, pageName);
    }

    /**
     * Get a page with the requested title.
     *
     * @param pageTitle
     *            name of the page to get
     * @return Page object requested
     */
    public Page getPage(String pageTitle) {
        waitForRefresh();

        Page page = null;
        PageEditor editor = pageStore.findPage(pageTitle);
        if (editor != null) {
            page = editor.getPage();
        }
        return page;
    }

    /**
     * Page refresh event; currently nothing is done with it.
     *
     * @param event
     *            the event
     */
    @Subscribe
    public void onPageManagerNeedsRefresh(PagesRefreshEvent event) {
    }

    /**
     * A process change has been received. Updates the active window states and switches to a page whose navigation rule
     * matches the new window.
     *
     * @param jsonData
     *            Process Info as JSON
     */
    public void onProcessChanged(String jsonData) {
        String currentPage = ConnectionManager.getInstance().getActiveDeviceName();
        if (currentPage == null) {
            currentPage = "";
        }

        String pageToSwitchTo = "";

        String title = "";
        String processName = "";

        try {
            JSONObject message = new JSONObject(jsonData);
            processName = message.getString("process");
            title = message.getString("title");

            StateSystem.getInstance().setState("CurrentActiveWindowProcess", processName);
            StateSystem.getInstance().setState("CurrentActiveWindowTitle", title);
        } catch (JSONException err) {
            Logger.getInstance().logError("Services", "Could not load process change: " + jsonData);
            return;
        }

        // Title and process are lower-cased here because the lookups compare them with contains
        // against lower-cased keys.
        title = title.toLowerCase();
        processName = processName.toLowerCase();

        // These flags compare with the previous event before lastTitle and lastProcess are
        // overwritten below, so the update order matters.
        boolean didChangeWindow = lastTitle.equalsIgnoreCase(title) ? false : true;
        boolean emptyTitle = title.trim().isEmpty();
        boolean didChangeProcess = lastProcess.equalsIgnoreCase(processName) ? false : true;
        lastTitle = title;
        lastProcess = processName;
        // In mode 2, focusing the app's own window jumps to the page being edited and skips all
        // rule matching.
        if (mode.get() == 2 && //
                (title.equalsIgnoreCase("touch portal") || processName.contains("\\touchportal.exe"))) {
            autoSwitchEditing();
            return;
        }

        if (ignoredPages.contains(currentPage)) {
            // A page is open that we've asked not to automatically navigate
            // so don't even try.
            return;
        }

        // Try to find a match based on title
        if (!emptyTitle) {
            pageToSwitchTo = findPageByTitle(title);
        }
        // Give priority for a title page, only look for process pages
        // if the process has changed
        if (pageToSwitchTo == null || (pageToSwitchTo.isEmpty() && didChangeProcess)) {
            pageToSwitchTo = findPageByProcess(processName);
        }

        // Fall back to the default page, but only when the process is different.
        if (!defaultPage.isEmpty()) {
            // Within this block the title test adds nothing, because the default is taken only
            // when the process changed and nothing matched.
            if (pageToSwitchTo.isEmpty() && (!emptyTitle || didChangeProcess)) {
                // No process/title match and a different title (or a different process
                // with the same title)
                if (didChangeProcess) {
                    pageToSwitchTo = defaultPage;
                }
            }
        }

        // switch to the page
        if (!pageToSwitchTo.isEmpty() && !currentPage.equalsIgnoreCase(pageToSwitchTo)) {
            PageEditor editor = pageStore.findPage(pageToSwitchTo);
            if (editor != null) {
                ConnectionManager.getInstance().sendMessage(editor.getPage(), true, null);
                Logger.getInstance().logInfo("Page Navigation", "Auto Switch, switching to page: " + pageToSwitchTo);
            } else {
                Logger.getInstance().logError("Page Navigation", "Auto Switch not possible, cannot find page: " + pageToSwitchTo);
            }
        }

        if (processName.contains("photoshop")) {
            if (!Pref.getInstance().getPhotoshopIp().isBlank()) {
                ActionSender.getInstance().connect();
            }
        }
    }

    /**
     * Find page by window title.
     *
     * @param title
     *            the title
     * @return the string
     */
    private String findPageByTitle(String title) {
        String pageName = "";

        for (String key : pagesByTitle.keySet()) {
            // The first key contained in the title wins. HashMap order is undefined, so
            // overlapping keys such as "word" and "word pad" give an unpredictable match.
            if (title.contains(key.toLowerCase())) {
                Page page = pagesByTitle.get(key);
                pageName = page.getPath();
                break;
            }
        }
        return pageName;
    }

    /**
     * Find page by a process name.
     *
     * @param filepath
     *            the process
     * @return the string
     */
    private String findPageByProcess(String filepath) {
        String pageName = "";

        for (String key : pagesByProcess.keySet()) {
            if (filepath.contains(key.toLowerCase())) {
                Page page = pagesByProcess.get(key);
                pageName = page.getPath();
                break;
            }
        }
        return pageName;
    }

    /**
     * Tell the navigation engine to ignore the given page
     *
     * @param pageName
     *            the page to ignore
     */
    public void addIgnoredPage(String pageName) {
        if (!ignoredPages.contains(pageName)) {
            ignoredPages.add(pageName);
        }
    }

    /**
     * Tell the navigation engine to stop ignoring the given page
     *
     * @param pageName
     *            the page to stop ignoring
     */
    public void removeIgnoredPage(String pageName) {
        if (ignoredPages.contains(pageName)) {
            ignoredPages.remove(pageName);
        }
    }

    /**
     * Does the passed page exist as a file in the Pages Folder. Note, the name should not include the path and/or file extension.
     *
     * @param pageName
     *            the page to test for (file name only, no path)
     * @return True if the requested page exists, False otherwise
     */
    public boolean pageFileExists(String pageName) {
        // Expects a bare name. For example, "Main" resolves to <pages folder>/Main.tml.
        return new File(AppPaths.getPagesFolder() + File.separator + pageName + ".tml").exists();
    }

    /**
     * Add a page. Will replace any existing page
     *
     * @param page
     *            The page to add
     * @return TRUE if the page was successfully added, False if there was an issue preventing the action
     */
    public boolean addPage(Page page) {
        // Is this page the current default page?
        if (defaultPage.equalsIgnoreCase(page.getPath()))
            defaultPage = "";

        // Remove any existing rules for the page
        removePagesFor(page);

        switch (page.getNavigationType()) {
        case 1:
            // Navigation by process
            if (page.getNavigationTarget() != null && !page.getNavigationTarget().trim().isEmpty()) {
                // Targets are separated by semicolons and blank entries are skipped. For example,
                // "chrome.exe;;firefox.exe" adds two keys. Keys keep their case and spaces, and
                // matching lower-cases the key.
                String[] lst = page.getNavigationTarget().split(";");
                if (lst != null && lst.length > 0) {
                    for (String x : lst) {
                        if (x != null && !x.trim().isEmpty())
                            pagesByProcess.put(x, page);
                    }
                }
            }
            break;
        case 2:
            // Navigation by window title
            if (page.getNavigationTarget() != null && !page.getNavigationTarget().trim().isEmpty()) {
                String[] lst = page.getNavigationTarget().split(";");
                if (lst != null && lst.length > 0) {
                    for (String x : lst) {
                        if (x != null && !x.trim().isEmpty())
                            pagesByTitle.put(x, page);
                    }
                }
            }
            break;
        case 3:
            // Before we let a page be the default, make sure there isn't already a page set as the default.
            // If there is, ask the user if we should replace that page
            if (ThreadUtils.isNullOrEmpty(defaultPage)) {
                defaultPage = page.getPath();
            } else {
                // Replacing the default asks the user. Declining returns false, after this page's
                // old rules have already been removed above.
                if (Dialogs.confirm(Messages.getMessage("MainStage.page_navigation_default_page_already_set_msg"))) {
                    // We can over write. Set the old page back to be set as having no navigation capability
                    resetDefaultPage(defaultPage);
                    defaultPage = page.getPath();
                } else {
                    return false;
                }
            }
            break;
        default:
            // Do nothing, this page is set as having no navigation capability, so any existing references were just removed above
            break;
        }

        return true;
    }

    /**
     * Drop the page at the given path from the navigation rules before its file is deleted.
     */
    public void removePage(String path) {
        Page page = getPage(path);
        if (page != null) {
            removePagesFor(page);
        }
    }

    /**
     * Remove a page from any of the navigation structs
     *
     * @param existingPage
     *            The page to remove
     */
    private void removePagesFor(Page existingPage) {
        // By process name
        Iterator<Map.Entry<String, Page>> iter = pagesByProcess.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Page> current = iter.next();
            if (existingPage.getPath().equalsIgnoreCase(current.getValue().getPath())) {
                iter.remove();
            }
        }
        // By title
        iter = pagesByTitle.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Page> current = iter.next();
            if (existingPage.getPath().equalsIgnoreCase(current.getValue().getPath())) {
                iter.remove();
            }
        }
    }

    /**
     * Set the given pages Navigation Type to none and save it
     *
     * @param pageName
     *            the page to reset
     */
    private void resetDefaultPage(String pageName) {
        Page p = getPage(pageName);
        if (p != null) {
            p.setNavigationType(0);
            p.save();
        }
    }

    /**
     * Is a page currently loaded that has this object.
     *
     * @param instance
     *            The action/behaviour identifier
     * @return TRUE if at least one page contains the given component, False otherwise
     */
    public boolean hasPageWithFeature(String instance) {
        boolean status = false;

        // Locks the shared connection collection so that it cannot change while it is iterated.
        synchronized (ConnectionManager.getInstance().getConnections()) {
            for (ClientConnection connection : ConnectionManager.getInstance().getConnections()) {
                Page cPage = getPage(connection.getCurrentPage());
                if (cPage != null) {
                    if (cPage.containsAction(instance)) {
                        status = true;
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Get any custom actions on the current page with the given name
     *
     * @param pageItem
     *            The item to get the actions for
     * @return The array list of actions (can be empty)
     */
    public ArrayList<Action2> getPageActions(String pageItem) {
        ArrayList<Action2> matches = new ArrayList<Action2>();

        Page currentPage = getPage(ConnectionManager.getInstance().getActiveDeviceName());
        if (currentPage != null) {
            matches.addAll(currentPage.findActionsByName(pageItem));
        }
        return matches;
    }

    /**
     * Get the number of pages being managed
     *
     * @return Number of page entries
     */
    public int getPageCount() {
        waitForRefresh();
        return pageStore.countPages();
    }

    /**
     * Get the collection of pages
     *
     * @return Collection of fully loaded pages
     */
    public PageTree getPageStore() {
        waitForRefresh();
        return pageStore;
    }

    /**
     * Convenience method - Extract the file name from the full path.
     *
     * @param filePath
     *            the full path
     * @return file name
     */
    public String fileNameFromPath(String filePath) {
        String fileName = filePath;
        int i = fileName.lastIndexOf("/");
        if (i > -1) {
            // The extension is stripped only when the path contains "/". For example, "a/b.tml"
            // gives "b", but "b.tml" stays as it is.
            fileName = filePath.substring(i + 1).replace(".tml", "");
        }
        return fileName;
    }

    /**
     * Tell the navigation engine to ignore the given page
     *
     * @param pageName
     *            the page to ignore
     */
    public void addIgnored(String pageName) {
        if (!ignoredPages.contains(pageName)) {
            ignoredPages.add(pageName);
        }
    }

    /**
     * Set the pages default page.
     *
     * @param defaultPage
     *            the new page
     */
    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    /**
     * Adds the process page.
     *
     * @param process
     *            the process
     * @param page
     *            the page
     */
    public void putProcessPage(String process, Page page) {
        pagesByProcess.put(process, page);
    }

    /**
     * Adds the title page.
     *
     * @param title
     *            the title
     * @param page
     *            the page
     */
    public void putTitlePage(String title, Page page) {
        pagesByTitle.put(title, page);
    }

    //***********************************************************************

    /**
     * Whether any page other than the excluded one uses the given image.
     *
     */
    public boolean isImageInUse(String imageName, String excludedPageFile) {
        waitForRefresh();
        int matches = 0;
        matches += pageStore.countMatches(imageName, excludedPageFile);

        return matches > 0 ? true : false;
    }

    //***********************************************************************

    public Page createPage(String pageName, File newPageFile) {
        waitForRefresh();

        Page page = null;

        if (!newPageFile.exists()) {
            page = new Page();
            page.setupPage(pageName, newPageFile, false);

        } else {
            Logger.getInstance().logError("Pages", "Failed to create page " + pageName + ", it already exists.");
        }

        return page;
    }

    /**
     * @param pageName
     */
    public boolean clearPageReferences(String pageName) {
        return pageStore.clearPageReferences(pageName);
    }

    /**
     * @param oldPath
     * @param newPath
     */
    public boolean replacePageReferences(String oldPath, String newPath) {
        return pageStore.replacePageReferences(oldPath, newPath);
    }

    /**
     * @param folderPath
     */
    public boolean removeFolder(String folderPath) {
        return getPageStore().removeFolder(folderPath);
    }

    /**
     * Set the given button condition state true or false, for condition with given name on the named page.
     *
     * @param pageFileName
     * @param item
     * @param state
     */
    public void notifyPageItem(String pageFileName, String item, boolean state) {
        waitForRefresh();

        ArrayList<EventData> details = new ArrayList<EventData>();

        if (pageFileName != null && !pageFileName.isBlank()) {
            Page page = getPage(pageFileName);
            if (page != null) {
                if (page.containsButtonText(item)) {
                    Coordinate position = page.findButtonPosition(item);
                    if (position != null) {
                        StateManager.getInstance().setCondition(page.getPath(), position, state);
                    }
                }
            } else {
                // Not a page, could be a device
                notifyItemsOf(item, state);
            }
        } else {
            // Search through all pages for the named element. This would be an
            // exceptional circumstance as its better to refer to items by there page/category
            notifyItemsOf(item, state);
        }
    }

    private void notifyItemsOf(String item, boolean state) {
        ArrayList<PageEditor> editors = new ArrayList<PageEditor>();
        pageStore.collectPages(editors);

        for (PageEditor editor : editors) {
            if (editor != null) {
                if (editor.getPage().containsButtonText(item)) {
                    Coordinate position = editor.getPage().findButtonPosition(item);
                    if (position != null) {
                        StateManager.getInstance().setCondition(editor.getFileName(), position, state);
                    }
                }
            }

        }

    }

    /**
     * @param pageName
     */
    public boolean isIgnored(String pageName) {
        return ignoredPages.contains(pageName);
    }

    /**
     * @param def
     */
    public ArrayList<EventData> findPagesFor(StateDef def) {
        return pageStore.collectMatches(def);
    }

    /**
     * Search the page files below the given folder for the given text.
     *
     * @param filePage
     * @param regex
     */
    public boolean searchFilesFor(File filePage, String regex) {
        // listFiles returns null for a path that is not a readable directory, and that would throw
        // here. The match is a plain substring test, not a regular expression.
        for (File fileEntry : filePage.listFiles()) {
            if (fileEntry.isDirectory()) {
                if (searchFilesFor(fileEntry, regex)) {
                    return true;
                }
            } else {
                // Files whose path contains "null.tml" or "DS_Store" are skipped. A file that
                // fails to read is logged and the search goes on.
                if (!fileEntry.getAbsolutePath().contains("null.tml") && !fileEntry.getAbsolutePath().contains("DS_Store")) {
                    Path p = Paths.get(fileEntry.getAbsolutePath());
                    try {
                        String data = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                        if (data.contains(regex))
                            return true;
                    } catch (IOException e) {
                        System.err.println("Error in loading page file to string: " + e.getMessage());
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param def
     */
    public boolean pageMatches(StateDef def) {
        waitForRefresh();

        return pageStore.containsMatch(def);
    }

    /**
     * @param flow
     */
    public ArrayList<EventData> findPagesMatching(Flow flow) {
        return pageStore.collectMatches(flow);
    }

    /**
     * Set the Automatic Navigation Mode. Also, trigger a "refresh" if switching to "Current Editing" mode.
     *
     * @param selectedIndex
     */
    public void setMode(int selectedIndex) {
        mode.set(selectedIndex);
        // Choosing mode 2 switches at once to the editing page, without waiting for a window
        // change.
        if (selectedIndex == 2) {
            autoSwitchEditing();
        }
    }

    /**
     * Handle automatically changing between editing a page, or switching back to the current edit page
     */
    public void autoSwitchEditing() {
        switch (mode.get()) {
        case 0:
            // There is no auto navigiation - note we return without change.
            // This lets us remain on a selected working page while editing
            return;

        default:
            PageEditor editor = pageStore.findPage(MainStage.instance.statusText);
            if (editor != null) {
                String currentDevice = ConnectionManager.getInstance().getActiveDeviceName();

                if (currentDevice != null && currentDevice.equalsIgnoreCase(editor.getFileName())) {
                    Logger.getInstance().logInfo("Page Navigation", "Auto Switch, Already on EDITING page: " + MainStage.instance.statusText);

                } else {
                    ConnectionManager.getInstance().sendMessage(editor.getPage(), true, null);
                    Logger.getInstance().logInfo("Page Navigation", "Auto Switch, switching to EDITING page: " + MainStage.instance.statusText);
                }
            } else {
                Logger.getInstance().logInfo("Page Navigation", "Auto Switch, Unknown Editting page: " + MainStage.instance.statusText);
            }
        }
    }

    /**
     * Determine if a page by that name already exists.
     *
     * @param pageName
     */
    public boolean hasPageTitled(String pageName) {
        boolean exists = false;
        for (PageEditor p : pageStore.getPages())
            if (p.getPage().getTitle().equalsIgnoreCase(pageName)) {
                exists = true;
                break;
            }

        return exists;
    }

    /**
     * @param page
     * @return
     */
    public String nextPageFile(Page page) {
        int id = 1;
        String fileName = page.getTitle();
        Page test = null;
        String name = File.separator + fileName + "-" + id + ".tml";
        // Tries "-1", "-2" and so on until no loaded page has that path. For example, with Title-1
        // taken, the result is /Title-2.tml. The path has only a leading separator and no folder.
        do {
            test = PageManager.getInstance().getPage(name);
            if (test != null) {
                id++;
                name = File.separator + fileName + "-" + id + ".tml";
            } else {
                break;
            }
        } while (true);

        // The title becomes the base name of the generated path, so placing the page by its title
        // puts it at this path.
        page.setPath(name);
        page.setTitle(ThreadUtils.baseName(name));

        return name;
    }

    /**
     * @param page
     * @param targetDir
     */
    public void addNewPage(Page page, String targetDir) {
        int id = 1;
        String fileName = page.getTitle();
        Page test = null;
        String name = targetDir + File.separator + fileName + "-" + id + ".tml";
        do {
            test = PageManager.getInstance().getPage(name);
            if (test != null) {
                id++;
                name = targetDir + File.separator + fileName + "-" + id + ".tml";
            } else {
                break;
            }
        } while (true);

        page.setPath(name);
        page.setTitle(ThreadUtils.baseName(name));
        page.save();
        // A full reload after saving, so the new file is picked up by the page store. If a reload
        // is already running, this call does nothing.
        reload();
    }

    /**
     * @param page
     * @param targetDir
     */
    public void placePage(Page page, String targetDir) {
        String name = targetDir + File.separator + page.getTitle() + ".tml";
        page.setPath(name);
        page.save();
        reload();
    }

    /**
     * @param page
     * @param targetDir
     */
    public void attachPage(Page page, String targetDir) {
        String name = targetDir + File.separator + page.getTitle() + ".tml";
        page.setPath(name);
        page.save();
        reload();
    }

    /**
     * Check if a button exists with the given id.
     *
     * @param buttonId
     * @return
     */
    public boolean hasButtonId(String buttonId) {
        return pageStore.hasButtonId(buttonId);
    }

    /**
     * @param oldId
     * @param newId
     */
    public void renameButtonId(String oldId, String newId) {
        pageStore.renameButtonId(oldId, newId);
    }

    public Page getCurrentPage() {
        return PageManager.getInstance().getPage(AppPaths.mainFileName);
    }
}
