package app.apple;

import app.velnetia.processes.ProcessListMsg;
import app.velnetia.processes.events.messages.ProcessListRequest;
import app.core.install.ServicePaths;
import app.core.log.Logger;
import app.core.model4.CommandLine;
import app.core.pages.PageManager;
import app.core.updater2.Version;
import app.model.TimedText;
import app.platform.apple.events.ServicesCloseEvent;
import app.keymap.spare.ServicesStartEvent;
import app.util.EventBusHolder;
import app.util.ProcessOutputReader;
import app.util.Settings;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thread that starts the macOS services app and talks to it through two files under
 * /private/var/tmp, reading one JSON message per line.
 */
public class MacServicesBridge extends Thread {

    private AtomicBoolean running = new AtomicBoolean(true);
    private Process process;

    RandomAccessFile incoming;
    RandomAccessFile outgoing;

    private long startTime = 0;

    public MacServicesBridge () {
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void run() {

        startServices();

        connectStreams(true);

        while (running.get() == true) {

            if (incoming != null) {
                try {
                    String msg = incoming.readLine();
                    // End of file means the services side has nothing to read yet; wait, reopen
                    // the streams, then handleMessage returns on the null.
                    if (msg == null) {
                        try {
                            sleep(2000L);
                            connectStreams(false);
                        } catch (InterruptedException e) {
                        }
                    }
                    handleMessage(msg);
                } catch (IOException e) {
                    // Only a "Stream Closed" error stops the loop; any other read error is logged
                    // and retried after a second.
                    if (e.getMessage().contains("Stream Closed")) {
                        running.set(false);
                    } else {
                        System.out.println("MacOS Events - Incoming: Error: " + e.getMessage());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                connectStreams(false);
            }

            try {
                sleep(1L);
            } catch (InterruptedException e) {
            }
        }

        shutdown();
    }

    /**
     * Launches the services bundle, falling back to a direct exec on code 740 and widening
     * permissions step by step on code 111.
     */
    private void startServices() {

        File services = new File(ServicePaths.getServicePath());

        if (!services.exists()) {
            Logger.getInstance().logError("Services", "Cannot find the services file. Auto navigation will not work and key presses will not work. Maybe other services will be limited as well...");
            return;
        }

        File backgroundApp = new File(services.getAbsolutePath() + File.separator + "Contents" + File.separator + "MacOS" +  File.separator + "Touch Portal Services BG");
        Logger.getInstance().logInfo("Services", "Starting Touch Portal services at " + services.getAbsolutePath());

        int permissionStep = 0;
        int result = launchApp(services);

        // Only 111 gets a new launch result; after a direct exec for 740 the result stays 740, and
        // once permissionStep passes 2 a 111 stays 111 too.
        while (result != 0) {

            if (result == 740 ) {
                try {
                    process = Runtime.getRuntime().exec(new String[]{ services.getAbsolutePath() }, null, null);
                    new ProcessOutputReader(process.getInputStream(), "LOG  ", "Services").start();
                    new ProcessOutputReader(process.getErrorStream(), "ERROR", "Services").start();
                } catch (Exception e1) {
                    Logger.getInstance().logError("Services", "Could not start the Touch Portal services (2)... Some actions may be non-responding because of this...");
                    Logger.getInstance().logError("Services", "Error: " + e1.getMessage());
                }
            } else if (result == 111) {    // 111: missing execution rights, try to fix them step by step.

                switch (permissionStep) {
                    case 0:
                        Logger.getInstance().logWarn("Services", "Could not start services due to incorrect execution rights, fixing...");
                        setPermissions("755", services);
                        setPermissions("755", backgroundApp);
                        result = launchApp(services);
                        break;
                    case 1:
                        setPermissions("777", services);
                        setPermissions("777", backgroundApp);
                        result = launchApp(services);
                        break;
                    case 2:
                        setPermissions("x+", services);
                        setPermissions("x+", backgroundApp);
                        result = launchApp(services);
                        break;
                }
                permissionStep++;
            } else if (result == -1) {
                break;
            }
        }
    }

    /**
     * Returns the exit code of "open", or 740 or 111 when the error output or exception names
     * those codes, or -1 for any other failure.
     */
    private int launchApp(File servicesFile) {

        int result;
        try {

            ProcessBuilder pb = new ProcessBuilder("open", servicesFile.getAbsolutePath());
            pb.directory(servicesFile.getParentFile());
            process = pb.start();

            new ProcessOutputReader(process.getInputStream(), "LOG  ", "Services").start();
            ProcessOutputReader errorReader = new ProcessOutputReader(process.getErrorStream(), "ERROR", "Services");
            errorReader.setCapturing(true);
            errorReader.start();


            result = process.waitFor();
            Logger.getInstance().logInfo("Services", "Starting Touch Portal services result: " + result);

            if (result == 1) {
                String error = errorReader.getCaptured();
                // The error text from the captured stream is read only after waitFor, once the
                // process has finished.
                if (error.contains("error=740") && servicesFile != null) {
                    return 740;
                } else if (error.contains("Code=111") && servicesFile != null) {
                    return 111;
                }

                Logger.getInstance().logError("Services", "Could not start the Touch Portal services (1)... Some actions may be non-responding because of this...");
                Logger.getInstance().logError("Services", "Error: " + error);
                return -1;
            }
        } catch (Exception e) {
            if (e.getMessage().contains("error=740") && servicesFile != null) {
                return 740;
            } else if (e.getMessage().contains("Code=111") && servicesFile != null) {
                return 111;
            }

            Logger.getInstance().logError("Services", "Could not start the Touch Portal services (1)... Some actions may be non-responding because of this...");
            Logger.getInstance().logError("Services", "Error: " + e.getMessage());
            return -1;
        }
        return result;
    }
    private boolean setPermissions(String chmodFlag, File file) {

        try {
            CommandLine commandLine = new CommandLine();
            commandLine.addLeadingArgs("chmod", chmodFlag, file.getAbsolutePath());

            Process process = Runtime.getRuntime().exec(commandLine.toArray());
            new ProcessOutputReader(process.getInputStream(), "LOG  ", "Services").start();
            new ProcessOutputReader(process.getErrorStream(), "ERROR", "Services").start();

            int result = process.waitFor();
            if (result == 0) {
                Logger.getInstance().logInfo("Services", "File permissions changed successfully.");
                return true;
            } else {
                Logger.getInstance().logError("Services", "Failed to change file permissions ("+chmodFlag.trim()+").");
            }
        } catch (Exception e) {
            Logger.getInstance().logError("Services", "Failed to change file permissions ("+chmodFlag.trim()+") due to exception.");
        }
        return false;
    }

    /**
     * Opens both pipes, retrying each once after a second; if either is still missing it restarts
     * services and calls itself again, with no limit on retries.
     */
    private void connectStreams(boolean attemptToRestartIfConnectionIsGone) {

        try {
            sleep(Settings.getInstance().getInt("servicesConnectStreamsDelayInMs", 500));
        } catch (InterruptedException e) {
        }

        boolean incomingAvailable = openIncoming();
        boolean outgoingAvailable = openOutgoing();

        if (attemptToRestartIfConnectionIsGone && incomingAvailable == false && outgoingAvailable == false) {
            Logger.getInstance().logInfo("Services", "No services running yet, starting services... " + incomingAvailable + " | " + outgoingAvailable);
        }

        if (incomingAvailable == false) {
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
            }
            incomingAvailable = openIncoming();
        }

        if (outgoingAvailable == false) {
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
            }
            outgoingAvailable = openOutgoing();
        }

        // Both directions are needed; a missing one triggers another service start.
        if (outgoingAvailable == false || incomingAvailable == false) {

            Logger.getInstance().logInfo("Services", "No two communication possible, retrying... " + incomingAvailable + " | " + outgoingAvailable);
            startServices();
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
                openOutgoing();
            }
            connectStreams(false);

        } else {

            if (outgoing != null) {
                try {
                    Logger.getInstance().logInfo("Services", "Initial setup calls...");

                    JSONObject json = new JSONObject();
                    // The first message asks for the version; handleMessage lets only version
                    // replies through in the first second.
                    json.put("type", "getVersion");
                    send(json.toString());

                    Logger.getInstance().logInfo("Services", "Initial setup calls... send");

                } catch (Exception e) {
                    Logger.getInstance().logError("Services", "Something went wrong: " + e.getMessage());
                }
            } else {
                Logger.getInstance().logError("Services", "Services Writer not available.");
            }

        }
    }


    private boolean openIncoming() {
        try {
            // Set only on the first open, so the skip window starts at the first connection
            // attempt, not at reconnects.
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            incoming = new RandomAccessFile("/private/var/tmp/TPServicesToDesktop", "rw");
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Error connecting incoming pipe: " + e.getMessage());
            return false;
        }
    }

    private boolean openOutgoing() {
        try {
            outgoing = new RandomAccessFile("/private/var/tmp/TPDesktopToServices", "rw");
            return true;
        } catch (FileNotFoundException e) {
            System.err.println("Error connecting outgoing pipe: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unregisters first so no event can write to the streams while they are being closed.
     */
    private void shutdown() {
        EventBusHolder.getBus().unregister(this);

        if (incoming != null) {
            try {
                incoming.close();
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not exit and close the MacOS services: (reader)" + e.getMessage());
            }
        }

        if (outgoing != null) {
            try {
                outgoing.close();
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not exit and close the MacOS services (writer): " + e.getMessage());
            }
        }

        if (process != null) {
            try {
                process.destroyForcibly();
                process.waitFor();
            } catch (Exception e) {
            }
        }

        Logger.getInstance().logInfo("Services", "Closed the MacOS services...");
    }

    // Handles one JSON message read from the services pipe.
    private void handleMessage(String msg) {

        System.err.println("MSG=" + msg);

        if (msg == null) return;

        // Within 1000 ms of the first open, messages without "version" are dropped as leftovers
        // from an earlier run.
        if (startTime + 1000 > System.currentTimeMillis()) {
            if (msg.contains("version") == false) {
                Logger.getInstance().logInfo("Services", "Skipping old message: " + msg);
                return;
            }
        }

        try {
            // Re-decodes the line, since RandomAccessFile.readLine maps each byte to one char;
            // UTF-8 bytes are rebuilt this way.
            msg = new String(msg.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.getInstance().logError("Services", "Could not convert received message to UTF8 encoding.");
        }

        try {

            JSONObject json = new JSONObject(msg);
            if (json.has("type")) {

                switch (json.getString("type")) {

                    case "version":
                        // A missing "data" field parses as version 0.0.0.0.0.
                        String versionString = json.optString("data", "0.0.0.0.0");
                        ServicePaths.version = Version.parse(versionString);
                        break;
                    case "listOfActiveProcesses":
                        forwardProcessList(json);
                        break;
                    case "applicationChanged":
                        handleAppChanged(json);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Logger.getInstance().logInfo("Services", "Failed to parse MacOS services message: " + e.getMessage());
        }
    }

    private void forwardProcessList(JSONObject json) {
        Logger.getInstance().logError("Services", "Active Processes received " + json.toString());
        EventBusHolder.getBus().post(new ProcessListMsg(json.getJSONArray("data")));
    }

    private void handleAppChanged(JSONObject json) {

        if (json.has("data")) {

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                String appPath = data.optString("applicationPath");
                String appName = data.optString("applicationName");

                // Changes without an application path are ignored; the name may be empty.
                if (appPath == null || appPath.isBlank()) return;

                JSONObject processInfo = new JSONObject();
                processInfo.put("process", appPath);
                processInfo.put("title", appName);

                PageManager.getInstance().onProcessChanged(processInfo.toString());
            }
        }
    }

    public void send(String msg) {
        if (outgoing != null) {
            try {
                outgoing.write(msg.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not send message to services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onClose(ServicesCloseEvent event) {

        if (outgoing != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "close");
                outgoing.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onRestart(ServicesStartEvent event) {
        startServices();
    }

    @Subscribe
    public void onRequestProfInfoListMsg(ProcessListRequest request) {

        if (outgoing != null) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "listCurrentProcesses");
                outgoing.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onMacLowLevelKeyPressRequest(TimedText timedText) {

        if (outgoing != null) {
            try {
                JSONObject json = new JSONObject();
                // Comma-separated key codes; blank or non-numeric entries are skipped, so
                // "12,,x,5" sends [12,5].
                String[] stringArray = timedText.getText().split(",");

                JSONArray keysArray = new JSONArray();

                for (String str : stringArray) {
                    if (str != null && !str.isBlank()) {
                        try {
                            keysArray.put(Integer.parseInt(str));
                        } catch (Exception e) {
                        }
                    }
                }

                json.put("type", "keyPresses");

                JSONObject inner = new JSONObject();
                inner.put("keys", keysArray);
                inner.put("method", 1);
                inner.put("delayHold", timedText.getDelay());
                inner.put("delayKeyPressing", 1);

                json.put("data", inner);

                outgoing.write(json.toString().getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }
}
