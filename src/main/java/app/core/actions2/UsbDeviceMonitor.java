/*
 * Polls adb every ten seconds in a background loop. Each pass lists attached Android devices by
 * parsing the tab-separated output of "adb devices". For each device in the "device" state it runs
 * "adb reverse" on the configured USB port, so the device can reach that port on this machine. The
 * offline and adb-missing warnings are logged only once each, through the two public flags, while
 * unauthorized and unknown states are logged on every pass. The port is re-read from preferences
 * at the start of each pass, so a changed setting takes effect within one cycle.
 */
package app.core.actions2;

import app.core.log.Logger;
import app.core.utilities.Pref;
import app.util.OsUtils;
import app.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.util.Pair;

public class UsbDeviceMonitor extends Thread {

    ArrayList<Pair<String, Integer>> devices = new ArrayList<>();
    /**
     * Overwritten from preferences at the start of each pass in run, before verifyPortForward
     * reads it, so this initial value never reaches the reverse command.
     */
    private int adbPort = 13145;
    /**
     * Set once and never cleared in this class, so the offline message appears at most once per
     * monitor.
     */
    public AtomicBoolean offlineWarned = new AtomicBoolean(false);
    public AtomicBoolean adbMissingWarned = new AtomicBoolean(false);

    public void run() {
        while (true) {
            this.adbPort = Pref.getInstance().getPortUsb();
            ArrayList<Pair<String, String>> allDevices = listDevices();
            if (allDevices != null && allDevices.size() > 0) {
                for (Pair<String, String> device : allDevices) {
                    // The key is the device serial and the value is the adb state, matched in
                    // lower case.
                    switch (device.getValue().toLowerCase()) {
                        case "offline":
                            if (!offlineWarned.get()) {
                                Logger.getInstance().logInfo("USB Connection", "Android Device is offline, cannot connect through USB.");
                                offlineWarned.set(true);
                            }

                            break;
                        case "unauthorized":
                            // Not guarded by a flag, so it repeats every ten seconds while the
                            // device stays unauthorized.
                            Logger.getInstance().logInfo("USB Connection", "An Unauthorized device is connected. Enable USB Debugging on your device to make this an authorized device. Only authorized devices can be used for communication.");
                            break;
                        case "device":
                            String deviceId = device.getKey();
                            // The boolean result is ignored here; the reverse mapping is reapplied
                            // on every pass while the device stays connected.
                            verifyPortForward(deviceId);
                            break;
                        default:
                            Logger.getInstance().logInfo("USB Connection", "An Unknown error occured: " + device.getValue());
                            break;
                    }
                }

            }
            // Sleeps even when no devices were found, which keeps the loop from spinning.
            ThreadUtils.sleep(10_000);
        }
    }

    /**
     * Creates a list of connected android devices
     *
     * @return List of all connected android devices.
     */
    private ArrayList<Pair<String, String>> listDevices() {
        ArrayList<Pair<String, String>> devices = new ArrayList<>();
            ProcessBuilder processBuilder = new ProcessBuilder();

            if (OsUtils.isWindows()) {
                processBuilder.command("cmd.exe", "/c", "adb.exe", "devices");
            }

            processBuilder.directory(new File(System.getProperty("user.home")));

            try {
                Process process = processBuilder.start();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String line;
                while ((line = reader.readLine()) != null) {
                    // A line such as "emulator-5554\tdevice" becomes ("emulator-5554", "device").
                    // The "List of devices attached" header and blank lines have no tab, so they
                    // are dropped.
                    String[] parts = line.split("\\t");
                    if (parts.length > 1) {
                        devices.add(new Pair<>(parts[0], parts[1]));
                    }
                }
                reader.close();

                // Error output is read only after standard output has ended.
                BufferedReader readerError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String errorLine = "";
                while ((errorLine = readerError.readLine()) != null) {
                    // This matches the message cmd.exe prints when adb.exe cannot be found on the
                    // path. On that match the method returns the list straight away, while any
                    // other error line is logged and reading continues.
                    if (errorLine.contains("is not recognized") && errorLine.contains("adb.exe")) {
                        if (!adbMissingWarned.get()) {
                            adbMissingWarned.set(true);
                            Logger.getInstance().logError("USB Connection", "ADB List Devices (error): " + "It seems that ADB is not properly installed for usage with Deck Relay. Following errors will be ignored.");
                        }
                    } else {
                        Logger.getInstance().logError("USB Connection", "ADB List Devices (error): " + errorLine);
                        continue;
                    }
                    readerError.close();
                    return devices;
                }
                readerError.close();

            } catch (IOException | IndexOutOfBoundsException ex) {
                // Whatever devices were collected before the exception are still returned below.
                Logger.getInstance().logError("USB Connection", "ADB Devices: " + ex.getMessage());
            }

        return devices;
    }

    /**
     * Returns true only if every output line equals the port number as text and no error lines
     * appear. For example, port 13145 printing "13145" gives true. Any error line makes it false,
     * even a blank one, though blank lines are not logged. An IOException also gives false.
     */
    private boolean verifyPortForward(String deviceId) {
        boolean result = true;
        String adbPath = "adb.exe";

        ProcessBuilder processBuilder = new ProcessBuilder();

        if (OsUtils.isWindows()) {
            // Maps tcp:13145 on the device to the same port on this host, using whatever port run
            // last read.
            processBuilder.command("cmd.exe", "/c", adbPath, "-s", deviceId, "reverse", "tcp:" + adbPort, "tcp:" + adbPort);
        }

        processBuilder.directory(new File(System.getProperty("user.home")));

        Process process = null;

        try {
            process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.equals(""+adbPort)) {
                    result = false;
                }
            }
            reader.close();

            BufferedReader readerError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String errorLine = "";
            while ((errorLine = readerError.readLine()) != null) {
                if (!errorLine.isBlank()) {
                    Logger.getInstance().logError("USB Connection", "Test (error): " + errorLine);
                }
                result = false;
            }
            readerError.close();

        } catch (IOException ex) {
            result = false;
        }

        return result;
    }
}
