package app.util;

import app.actions.ExecuteTemplateAction;
import app.core.association.FileImportManager;
import app.core.connection.ClientConnection;
import app.core.context.ActionContext;
import app.core.controls.AppPaths;
import app.core.dialogs.ProgressWindow;
import app.core.log.Logger;
import app.core.model3.AppClosingEvent;
import app.core.model3.ExitAppEvent;
import app.core.model4.ChoiceItem;
import app.core.model4.Coordinate;
import app.core.model4.EventData;
import app.core.model4.TitledEntry;
import app.core.theme.ThemeManager;
import app.core.actions.Action2;
import app.core.utilities.JexlEvaluator;
import app.core.utilities.Pref;
import app.core.variables.Group;
import app.flow.browser.Flow;
import app.frames.Messages;
import app.plugin.PluginManager;
import app.state.StateDef;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Pair;

import org.json.JSONObject;

/**
 * Static helpers shared by the whole application: sleeping and running work on other threads or
 * later, string tests and name cleaning, opening links, placing windows, sizing text fields, the
 * network address the servers use, and finding where states and flows are used.
 */
public class ThreadUtils {

    public static final DecimalFormat decimalFormat = new DecimalFormat("#.##");

    private static final ExecutorService orderedExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ordered-tasks");
        t.setDaemon(true);
        return t;
    });

    private static final Pattern VERSION_PATTERN = Pattern.compile("_v(\\d+)\\.png$");

    // ------------------------------------------------------------------ threads and timing

    /**
     * Sleeps the current thread; an interrupt ends the sleep early and keeps the interrupt flag.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void pause(long millis) {
        sleep(millis);
    }

    /**
     * Runs the action on a timer thread once the delay has passed; work on the FX scene must be
     * handed to the FX thread by the action itself.
     */
    public static void runDelayed(long millis, Runnable action) {
        new Timer(true).schedule(new DelayedTaskRunner(action), millis);
    }

    public static void runAfterDelay(long millis, Runnable action) {
        runDelayed(millis, action);
    }

    public static void runOnThread(Runnable action) {
        new Thread(action).start();
    }

    /**
     * Runs the action on one background thread shared by all callers, one after the other in the
     * order they were handed in.
     */
    public static void runOnThreadInOrder(Runnable action) {
        orderedExecutor.execute(action);
    }

    /**
     * Shows the wait cursor on the scene, then runs the action on the FX thread and resets the
     * cursor.
     */
    public static void runWithWaitCursor(Scene scene, Runnable action) {
        new Thread(new WaitCursorTask(scene, action)).start();
    }

    public static void runBusy(Scene scene, Runnable action) {
        runWithWaitCursor(scene, action);
    }

    public static void runOnScene(Scene scene, Runnable action) {
        runWithWaitCursor(scene, action);
    }

    public static void runOnSceneReady(Scene scene, Runnable action) {
        runWithWaitCursor(scene, action);
    }

    public static void runWhenSceneReady(Scene scene, Runnable action) {
        runWithWaitCursor(scene, action);
    }

    public static void runWithScene(Scene scene, Runnable action) {
        runWithWaitCursor(scene, action);
    }

    /**
     * Frees what the closed views held.
     */
    public static void stopBackgroundWork() {
        System.gc();
    }

    public static void release(Pane layout) {
        if (layout != null) {
            layout.getChildren().clear();
        }
    }

    // ------------------------------------------------------------------ strings

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isBlankString(String s) {
        return isBlank(s);
    }

    /**
     * Text between the first open marker and the next close marker after it; null when either is
     * missing.
     */
    public static String substringBetween(String s, String open, String close) {
        if (s == null || open == null || close == null) {
            return null;
        }
        int start = s.indexOf(open);
        if (start < 0) {
            return null;
        }
        int end = s.indexOf(close, start + open.length());
        if (end < 0) {
            return null;
        }
        return s.substring(start + open.length(), end);
    }

    public static String extractBetween(String s, String open, String close) {
        return substringBetween(s, open, close);
    }

    public static String indent(int count) {
        return " ".repeat(Math.max(0, count));
    }

    public static String getPrefix(int count) {
        return indent(count);
    }

    public static ArrayList<String> toList(String[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static String getDateStampString(String format, long millis) {
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    /**
     * A name for a folder or group: characters that file systems or paths refuse are dropped and
     * the ends trimmed.
     */
    public static String sanitizeName(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "").trim();
    }

    public static String cleanFolderName(String name) {
        return sanitizeName(name);
    }

    public static String normalizeName(String name) {
        return sanitizeName(name);
    }

    /**
     * An id usable in a preference key ("pluginAllowLog_" + id must stay within the 80 characters
     * a key may have): letters, digits, '.', '_' and '-' only, the others replaced by '_', and at
     * most its last 64 characters.
     */
    public static String sanitizeId(String id) {
        if (id == null) {
            return "";
        }
        String clean = id.replaceAll("[^A-Za-z0-9._-]", "_");
        return clean.length() > 64 ? clean.substring(clean.length() - 64) : clean;
    }

    /**
     * A number as entered by the user: trimmed, with a decimal comma read as a point.
     */
    public static String normalizeValue(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().replace(',', '.');
    }

    /**
     * The value of a formula (JEXL, with the tp helper functions); a text that is no formula is
     * returned as it is.
     */
    public static String evaluate(String expression) {
        try {
            Object result;
            try {
                result = JexlEvaluator.getInstance().evaluate(expression.trim());
            } catch (Exception notAFormula) {
                // a number entered with a decimal comma, as "12,5"
                result = JexlEvaluator.getInstance().evaluate(normalizeValue(expression));
            }
            return result == null ? expression : String.valueOf(result);
        } catch (Exception e) {
            return expression;
        }
    }

    public static int clamp(int min, int value, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double clamp(double min, double value, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static int toIndex(Coordinate coordinate, int columnCount) {
        return coordinate.y * columnCount + coordinate.x;
    }

    public static ChoiceItem findById(int id, ArrayList<ChoiceItem> items) {
        return ChoiceItem.findById(id, items);
    }

    public static ChoiceItem findChoice(int id, ArrayList<ChoiceItem> items) {
        return findById(id, items);
    }

    /**
     * The value of the first pair with the given key; null when there is none or no list.
     */
    public static Object findValue(String key, List<Pair<String, Object>> params) {
        if (params == null) {
            return null;
        }
        for (Pair<String, Object> pair : params) {
            if (key.equals(pair.getKey())) {
                return pair.getValue();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ page and file names

    /**
     * A file's name without folder and extension: "pages/folder/My page.tml" gives "My page".
     * Names in brackets such as "(Previous Page)" stay as they are.
     */
    public static String baseName(String path) {
        if (path == null) {
            return "";
        }
        String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return name;
    }

    public static String baseNameOf(String path) { return baseName(path); }
    public static String nameFromPath(String path) { return baseName(path); }
    public static String getFileName(String path) { return baseName(path); }
    public static String formatPageName(String path) { return baseName(path); }
    public static String toDisplayName(String path) { return baseName(path); }

    /**
     * The page a go-to-page action names, as the page store looks it up.
     */
    public static String resolveName(String pageName) {
        return pageName == null ? "" : pageName;
    }

    /**
     * The page title a message for a device carries: the given title, or, when none is given, the
     * name of the page that device shows.
     */
    public static String resolveTitle(String title, ClientConnection connection) {
        if (isEmpty(title) && connection != null && connection.getCurrentPage() != null) {
            return baseName(connection.getCurrentPage());
        }
        return title;
    }

    public static String resolvePageTitle(String title, ClientConnection connection) { return resolveTitle(title, connection); }
    public static String resolvePageName(String name, ClientConnection connection) { return resolveTitle(name, connection); }
    public static String getPageTitle(String title, ClientConnection connection) { return resolveTitle(title, connection); }

    /**
     * Icon editor versions of "b.png" are saved as "ia_b_v001.png", "ia_b_v002.png" ... in the
     * same folder. Returns the highest version found in the icons folder, 0 when there is none.
     */
    public static int getVersion(String filename) {
        String base = filename.replace(".png", "");
        int version = 0;
        String[] names = new File(AppPaths.getIconsFolder()).list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("ia_" + base + "_v")) {
                    Matcher m = VERSION_PATTERN.matcher(name);
                    if (m.find() && name.length() == ("ia_" + base + "_v").length() + m.group(1).length() + 4) {
                        version = Math.max(version, Integer.parseInt(m.group(1)));
                    }
                }
            }
        }
        return version;
    }

    /**
     * File name of the latest icon editor version of the icon.
     */
    public static String getOldFileName(String filename) {
        return "ia_" + filename.replace(".png", "") + "_v" + TextUtils.padLeft("0", 3, getVersion(filename) + "") + ".png";
    }

    public static String getEditedIconName(String iconPath) {
        return getOldFileName(new File(iconPath).getName());
    }

    public static InputStream openResourceStream(String path) {
        return ThreadUtils.class.getResourceAsStream(path);
    }

    // ------------------------------------------------------------------ links and processes

    public static void openUrl(String url) {
        if (isBlank(url)) {
            return;
        }
        new Thread(() -> {
            try {
                if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                    java.awt.Desktop.getDesktop().browse(new URI(url.trim()));
                } else if (OsUtils.isLinux()) {
                    new ProcessBuilder("xdg-open", url.trim()).start();
                } else if (OsUtils.isMac()) {
                    new ProcessBuilder("open", url.trim()).start();
                } else {
                    new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url.trim()).start();
                }
            } catch (Exception e) {
                Logger.getInstance().logError("System", "Could not open link " + url + ": " + e.getMessage());
            }
        }).start();
    }

    public static void openLink(String url) {
        openUrl(url);
    }

    /**
     * The command line that starts the application again: "java -jar" for a jar, else the
     * executable itself, then the argument and the extra arguments.
     */
    public static List<String> buildCommand(String executable, String argument, String[] extra) {
        ArrayList<String> command = new ArrayList<>();
        if (executable.toLowerCase().endsWith(".jar")) {
            command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            command.add("-jar");
        }
        command.add(executable);
        if (!isEmpty(argument)) {
            command.add(argument);
        }
        command.addAll(Arrays.asList(extra));
        return command;
    }

    /**
     * The command that starts this application again: the installed executable the runtime state
     * names when it exists, else the command line of this process; then the argument, if any.
     */
    private static List<String> launchCommand(String argument) {
        String executable = RuntimeState.getInstance().getExecutablePath();
        if (!isBlank(executable) && new File(executable).exists()) {
            return buildCommand(executable, argument, new String[]{});
        }
        ProcessHandle.Info info = ProcessHandle.current().info();
        ArrayList<String> command = new ArrayList<>();
        command.add(info.command().orElse(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java"));
        command.addAll(Arrays.asList(info.arguments().orElse(new String[0])));
        command.remove("-m");
        if (!isEmpty(argument)) {
            command.add(argument);
        }
        return command;
    }

    /**
     * Starts a new instance of the application, then ends this one.
     */
    public static void restart() {
        EventBusHolder.getBus().post(new AppClosingEvent());
        PluginManager.getInstance().stopAllPlugins();
        PluginManager.getInstance().stopCommunicationServer();
        try {
            new ProcessBuilder(launchCommand("")).start();
        } catch (Exception e) {
            Logger.getInstance().logInfo("System", "Restarting failed: " + e.getMessage());
        }
        Platform.exit();
        System.exit(0);
    }

    /**
     * Closes the application gracefully, as the tray's Exit item does.
     */
    public static void shutdown() {
        EventBusHolder.getBus().post(new AppClosingEvent());
        EventBusHolder.getBus().post(new ExitAppEvent());
    }

    /**
     * Starts the application when the user logs in (or stops doing so); minimized starts it with
     * "-m". Linux uses an XDG autostart entry, Windows the Run key of the user's registry, macOS a
     * launch agent.
     */
    public static void applyStartup(boolean startAtBoot, boolean minimized) throws IOException {
        List<String> command = launchCommand(minimized ? "-m" : "");
        if (OsUtils.isWindows()) {
            String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
            ProcessBuilder pb = startAtBoot
                    ? new ProcessBuilder("reg", "add", key, "/v", "DeckController", "/t", "REG_SZ", "/d", "\"" + String.join("\" \"", command) + "\"", "/f")
                    : new ProcessBuilder("reg", "delete", key, "/v", "DeckController", "/f");
            pb.start();
        } else if (OsUtils.isMac()) {
            File agent = new File(System.getProperty("user.home") + "/Library/LaunchAgents/deck-controller.plist");
            if (startAtBoot) {
                StringBuilder args = new StringBuilder();
                for (String c : command) {
                    args.append("<string>").append(c).append("</string>");
                }
                java.nio.file.Files.writeString(agent.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                        + "<plist version=\"1.0\"><dict><key>Label</key><string>deck-controller</string>"
                        + "<key>ProgramArguments</key><array>" + args + "</array>"
                        + "<key>RunAtLoad</key><true/></dict></plist>\n");
            } else {
                agent.delete();
            }
        } else {
            File entry = new File(System.getProperty("user.home") + "/.config/autostart/deck-controller.desktop");
            if (startAtBoot) {
                entry.getParentFile().mkdirs();
                java.nio.file.Files.writeString(entry.toPath(), "[Desktop Entry]\nType=Application\nName=Deck controller\nExec="
                        + String.join(" ", command.stream().map(c -> c.contains(" ") ? "\"" + c + "\"" : c).toList())
                        + "\nX-GNOME-Autostart-enabled=true\n");
            } else {
                entry.delete();
            }
        }
    }

    /**
     * Reads (and logs) the purchase-validation server's answer; it grants nothing by itself.
     */
    public static void parseResponse(BufferedReader reader) throws IOException {
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line).append("\n");
        }
        reader.close();
        Logger.getInstance().logInfo("Upgrades", "Validation response: " + response.toString().trim());
    }

    // ------------------------------------------------------------------ running instance and network

    /**
     * Asks the instance that already runs to show its window and take over the files given to
     * this one. Runs on the calling thread, so the request is through before a starting copy
     * exits.
     */
    public static void restoreRunningInstance() {
        JSONObject request = new JSONObject();
        request.put("type", "restore");
        request.put("fileAssociations", FileImportManager.getInstance().toJson());
        new RestoreWindowTask(Pref.getInstance().getPortOne(), request).run();
    }

    public static NetworkInfo getNetworkInfo() {
        return NetworkInfo.getInstance();
    }

    public static NetworkInfo getPreferredInterface() {
        return NetworkInfo.getInstance();
    }

    public static String getDefaultHost() {
        return NetworkInfo.getInstance().getAddress();
    }

    public static String getLocalAddress() {
        return NetworkInfo.getInstance().getLocalAddress();
    }

    /**
     * The IPv4 addresses of this machine's active network interfaces, each as interface name
     * (title) and address (subtitle); the loopback address when there is none.
     */
    public static ArrayList<TitledEntry> getLocalIpAddresses() {
        ArrayList<TitledEntry> entries = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        entries.add(new TitledEntry(address.getHostAddress(), ni.getDisplayName(), ni.getName()));
                    }
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logError("Connection", "Could not list the network interfaces: " + e.getMessage());
        }
        if (entries.isEmpty()) {
            entries.add(new TitledEntry("127.0.0.1", "Loopback", "lo"));
        }
        return entries;
    }

    /**
     * The network interface the user picked (setting "usedNetworkInterface"); null when none was
     * picked.
     */
    public static TitledEntry getUserServerAddress() {
        String used = Settings.getInstance().getString("usedNetworkInterface", "");
        if (isBlank(used)) {
            return null;
        }
        return TitledEntry.parse(used);
    }

    /**
     * The interface the servers listen on: the one the user picked while this machine still has
     * its address, else the first local one.
     */
    public static TitledEntry getLastConnection() {
        TitledEntry picked = getUserServerAddress();
        ArrayList<TitledEntry> local = getLocalIpAddresses();
        if (picked != null) {
            for (TitledEntry entry : local) {
                if (entry.getSubtitle().equals(picked.getSubtitle())) {
                    return picked;
                }
            }
        }
        return local.get(0);
    }

    // ------------------------------------------------------------------ backups and imports

    public static void createBackup(Stage stage) {
        ProgressWindow dialog = new ProgressWindow(Messages.getMessage("SettingsStage.button_create_backup"));
        dialog.show();
        new Thread(new BackupTask(stage, dialog)).start();
    }

    /**
     * The backup shortcut (Ctrl+B) of the main window.
     */
    public static void runQuickAction(Stage stage) {
        createBackup(stage);
    }

    /**
     * Lets the user pick an icon pack (.tpi) and unpacks it into the icon packs folder. Returns the
     * pack's folder, or null when nothing was imported.
     */
    public static File importIconPack(Stage owner) {
        File file = FileUtil.chooseFile(owner, Messages.getMessage("SettingsStage.import_icon_pack"), "Icon pack", "*.tpi");
        if (file == null) {
            return null;
        }
        return installAsset(file);
    }

    /**
     * Unpacks an icon pack (.tpi, a zip) into a folder named after it in the icon packs folder.
     * Returns that folder, or null when the pack could not be read.
     */
    public static File installAsset(File pack) {
        File folder = new File(AppPaths.getIconPacksFolder() + File.separator + baseName(pack.getName()));
        folder.mkdirs();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(pack))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(folder, entry.getName());
                if (!out.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            Logger.getInstance().logError("Icon Packs", "Could not import icon pack " + pack + ": " + e.getMessage());
            return null;
        }
        return folder;
    }

    // ------------------------------------------------------------------ actions, states and flows

    /**
     * Whether the action's class lists the context among those it may be placed in (its static
     * IS_ALLOWED_IN set); an action without that set is allowed everywhere.
     */
    @SuppressWarnings("unchecked")
    public static boolean isAllowedIn(Action2 action, ActionContext context) {
        try {
            HashSet<Integer> allowed = (HashSet<Integer>) action.getClass().getField("IS_ALLOWED_IN").get(null);
            return allowed == null || allowed.contains(context.ordinal());
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Whether any action of the list reads or writes the state.
     */
    public static boolean containsState(ArrayList<Action2> actions, StateDef state) {
        for (Action2 action : actions) {
            if (action != null && action.toJsonString().contains(state.getStateId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One usage entry for each action of the list that uses the state: category 1 page button,
     * 2 flow, 3 global event; the position is the button's, or none for x = -1. The reference type
     * is 1 where the action uses the state's placeholder in a text and 2 where it names the state
     * directly.
     */
    public static ArrayList<EventData> collectEntries(StateDef state, ArrayList<Action2> actions, int category, String title, int x, int y) {
        ArrayList<EventData> entries = new ArrayList<>();
        for (Action2 action : actions) {
            if (action == null) {
                continue;
            }
            String json = action.toJsonString();
            if (json.contains(state.getStateId())) {
                entries.add(createEntry(action, category, title, x, y, json.contains(state.toPlaceholder()) ? 1 : 2));
            }
        }
        return entries;
    }

    /**
     * One usage entry for each action of the list that runs the flow.
     */
    public static ArrayList<EventData> collectEntries(Flow flow, ArrayList<Action2> actions, int category, String title, int x, int y) {
        ArrayList<EventData> entries = new ArrayList<>();
        for (Action2 action : actions) {
            if (action instanceof ExecuteTemplateAction && ((ExecuteTemplateAction) action).getFlowId() == flow.getId()) {
                entries.add(createEntry(action, category, title, x, y, 1));
            }
        }
        return entries;
    }

    public static ArrayList<EventData> collectMatchingEntries(StateDef state, ArrayList<Action2> actions, int category, String title, int x, int y) {
        return collectEntries(state, actions, category, title, x, y);
    }

    public static ArrayList<EventData> collectMatchingEntries(Flow flow, ArrayList<Action2> actions, int category, String title, int x, int y) {
        return collectEntries(flow, actions, category, title, x, y);
    }

    private static EventData createEntry(Action2 action, int category, String title, int x, int y, int referenceType) {
        EventData entry = new EventData();
        entry.setCategory(category);
        entry.setTitle(title);
        entry.setText(action.getName2());
        entry.setReferenceType(referenceType);
        if (x >= 0) {
            entry.setPosition(x, y);
        }
        return entry;
    }

    /**
     * Replaces a text in the stored data of every action of the list (a renamed state id, for
     * example) and reloads the actions from it.
     */
    public static void replaceIn(ArrayList<Action2> actions, String find, String replacement) {
        for (Action2 action : actions) {
            if (action == null) {
                continue;
            }
            String json = action.toJsonString();
            if (json.contains(find)) {
                action.loadJson(json.replace(find, replacement));
            }
        }
    }

    /**
     * Extra value groups for a field's value picker; fields keep none of their own, so the picker
     * lists the registry's groups.
     */
    public static ArrayList<Group> getMenuItems(Node field) {
        return null;
    }

    public static ArrayList<Group> collectOptions(Node field) { return getMenuItems(field); }

    // ------------------------------------------------------------------ text fields

    /**
     * Width the text takes in the font and size, wrapped at the given width: the height of the
     * wrapped text.
     */
    public static double measureText(String text, double wrappingWidth, String fontFamily, double fontSize) {
        Text t = new Text(text == null ? "" : text);
        t.setFont(Font.font(fontFamily, fontSize));
        t.setWrappingWidth(wrappingWidth);
        return t.getLayoutBounds().getHeight();
    }

    /**
     * Sizes a text field to its text, at least minWidth wide.
     */
    public static void fitWidth(TextInputControl field, double minWidth) {
        Text t = new Text(field.getText() == null ? "" : field.getText());
        t.setFont(field.getFont());
        double width = Math.max(minWidth, t.getLayoutBounds().getWidth() + 20);
        field.setPrefWidth(width);
        field.setMinWidth(width);
    }

    public static void fitWidth(TextInputControl field) { fitWidth(field, 30); }
    public static void fitTextField(TextInputControl field) { fitWidth(field); }
    public static void fitToText(TextInputControl field) { fitWidth(field); }
    public static void refreshField(TextInputControl field) { fitWidth(field); }
    public static void resizeToText(TextInputControl field) { fitWidth(field); }
    public static void apply(TextInputControl field) { fitWidth(field); }
    public static void setFieldWidth(TextInputControl field, double minWidth) { fitWidth(field, minWidth); }
    public static void setTextFieldWidth(TextInputControl field, double minWidth) { fitWidth(field, minWidth); }

    public static void moveCaretToEnd(TextInputControl field) {
        field.positionCaret(field.getText() == null ? 0 : field.getText().length());
    }

    public static void focusText(TextInputControl field) {
        field.requestFocus();
        moveCaretToEnd(field);
    }

    public static void requestFocus(TextInputControl field) {
        focusText(field);
    }

    /**
     * Gives a text area a transparent content background once its skin exists, so the area shows
     * the colour of the row it sits in.
     */
    public static void fixTextAreaStyle(TextArea area) {
        Platform.runLater(() -> {
            Node content = area.lookup(".content");
            if (content != null) {
                content.setStyle("-fx-background-color: transparent;");
            }
        });
    }

    // ------------------------------------------------------------------ windows

    /**
     * Applies the current theme palette to the window's content.
     */
    public static void updateStage(Stage stage) {
        if (stage.getScene() != null) {
            stage.getScene().getRoot().setStyle(ThemeManager.getInstance().getPaletteDescription());
        }
    }

    public static Stage getOwnerStage(Node node) {
        if (node.getScene() != null && node.getScene().getWindow() instanceof Stage) {
            return (Stage) node.getScene().getWindow();
        }
        return null;
    }

    public static Stage getStage(Node node) {
        return getOwnerStage(node);
    }

    /**
     * Top-left point that centres a w x h window over the area x, y, width, height.
     */
    public static Point computePosition(double w, double h, double x, double y, double width, double height) {
        return new Point((int) (x + (width - w) / 2), (int) (y + (height - h) / 2));
    }

    public static Point calculatePopupPosition(double w, double h, double x, double y, double width, double height) { return computePosition(w, h, x, y, width, height); }
    public static Point computePoint(double w, double h, double x, double y, double width, double height) { return computePosition(w, h, x, y, width, height); }
    public static Point getCenteredInBounds(double w, double h, double x, double y, double width, double height) { return computePosition(w, h, x, y, width, height); }

    /**
     * Top-left point that centres a w x h window over the owner window, or null without an owner.
     */
    public static Point computePosition(Window owner, double w, double h) {
        if (owner == null) return null;
        return computePosition(w, h, owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
    }

    public static Point centerPoint(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point centerPointFor(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point centerPosition(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point centeredPoint(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point centeredPosition(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point getCenteredPoint(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point getCenteredPosition(Window owner, double w, double h) { return computePosition(owner, w, h); }
    public static Point getCenteredLocation(Window owner, double w, double h) { return computePosition(owner, w, h); }

    public static void centerStage(Window window, Window owner, double w, double h) {
        Point p = computePosition(owner, w, h);
        window.setX(p.x);
        window.setY(p.y);
    }

    /**
     * Places a w x h window just below the anchor node, moved left or up as far as needed to stay
     * on the screen that holds the anchor.
     */
    public static void positionNear(Window window, double w, double h, Node anchor) {
        Bounds b = anchor.localToScreen(anchor.getBoundsInLocal());
        if (b == null) {
            return;
        }
        double x = b.getMinX();
        double y = b.getMaxY();
        List<Screen> screens = Screen.getScreensForRectangle(b.getMinX(), b.getMinY(), Math.max(1, b.getWidth()), Math.max(1, b.getHeight()));
        Rectangle2D area = (screens.isEmpty() ? Screen.getPrimary() : screens.get(0)).getVisualBounds();
        x = Math.max(area.getMinX(), Math.min(x, area.getMaxX() - w));
        y = Math.max(area.getMinY(), Math.min(y, area.getMaxY() - h));
        window.setX(x);
        window.setY(y);
    }

    public static void placeNear(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void placeStage(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void positionChooser(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void positionDialog(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void positionPopup(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void positionRelativeTo(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void positionStage(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void positionWindow(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void showCentered(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void showPopup(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }
    public static void showPopupAt(Window window, double w, double h, Node anchor) { positionNear(window, w, h, anchor); }

    /**
     * Sets a window's position and size.
     */
    public static void setWindowBounds(Window window, double x, double y, double w, double h) {
        window.setX(x);
        window.setY(y);
        window.setWidth(w);
        window.setHeight(h);
    }

    public static void setStageBounds(Window window, double x, double y, double w, double h) { setWindowBounds(window, x, y, w, h); }
    public static void placeWindow(Window window, double x, double y, double w, double h) { setWindowBounds(window, x, y, w, h); }
}
