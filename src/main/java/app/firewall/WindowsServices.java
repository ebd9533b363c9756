/*
 * Bridges the app and a native helper process over two named pipes and runs as its own thread.
 * run() starts the helper, blocks in ensureServices until both pipes open, then reads lines from
 * the input pipe, re-decodes each as UTF-8 and routes it by a five-character code prefix to the
 * page, audio, resolution and process-list handlers. Event-bus subscribers turn app events into
 * text commands written to the output pipe, and each does nothing while outputPipe is null. End of
 * stream triggers a 2 s pause and a reconnect, while a "Stream Closed" read error ends the loop,
 * after which shutdownServices unregisters, closes both pipes and kills the helper.
 */
package app.firewall;

import app.model.MouseClickEvent;
import app.actions.mouse.messages.MouseLocationRequest;
import app.actions.mouse.messages.MouseLocationMessage;
import app.actions.volume.messages.SetDefaultVolume;
import app.model.text.TextValue;
import app.velnetia.processes.events.messages.ProcessListRequest;
import app.velnetia.processes.ProcessListMsg;
import app.core.MainJavaFXApp;
import app.core.audio.WindowsAudioManager;
import app.core.audio.messages.AudioSourceIncVolumeEvent;
import app.core.audio.messages.AudioSourceMuteEvent;
import app.core.audio.AudioSourceVolumeEvent;
import app.core.log.Logger;
import app.core.model3.AppClosingMessage;
import app.core.pages.PageManager;
import app.core.updater2.UpdateManager;
import app.util.EventBusHolder;
import app.util.OsUtils;
import app.util.ProcessOutputReader;

import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Thread so the blocking pipe reads and reconnect waits stay off the caller's thread;
 * start() must be called before any reading or process launch happens.
 */
public class WindowsServices extends Thread {

    /**
     * Cleared only when a read fails with a "Stream Closed" message; atomic so the change is seen
     * across threads.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Stays null when the start fails or an update is in progress; ensureServices calls
     * startProcess again whenever this is null or no longer alive.
     */
    private Process process;
    RandomAccessFile inputPipe;
    /**
     * Written from whichever thread posts a bus event, while run() may reassign it whenever
     * openOutputPipe succeeds.
     */
    RandomAccessFile outputPipe;

    public WindowsServices() {
        // Registration happens at construction, before run() opens any pipe, which is why every
        // subscriber checks outputPipe for null first.
        EventBusHolder.getBus().register(this);
    }

    @Override
    public void run() {
        startProcess();
        // Passing true only changes logging; the call still blocks until both pipes open.
        ensureServices(true);

        while (running.get()) {
            if (inputPipe != null) {
                try {
                    String s = inputPipe.readLine();
                    // Null means the helper closed its end, so after 2 s the pipes are reopened
                    // and the helper restarted if it is gone.
                    if (s == null) {
                        try {
                            sleep(2000);
                            ensureServices(false);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // RandomAccessFile.readLine turns each byte into one char, so re-encoding
                        // as ISO-8859-1 recovers the raw bytes for UTF-8 decoding; bytes C3 A9
                        // arrive as "Ã©" and become "é".
                        dispatchMessage(new String(s.getBytes("ISO-8859-1"), "UTF-8"));
                    }
                } catch (IOException e) {
                    // Any other IO error is logged and the read retried after 1 s, keeping the
                    // loop alive.
                    if (e.getMessage().contains("Stream Closed")) {
                        running.set(false);
                    } else {
                        System.out.println("Windows Events - Incoming: Error: " + e.getMessage());
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                // Reached only if the input pipe was never set, in which case the reconnect logic
                // runs again.
                ensureServices(false);
            }
            try {
                sleep(1);
            } catch (InterruptedException e) {
            }

        } // while running.get()

        // Reached only after running was cleared by a "Stream Closed" read error.
        shutdownServices();
    }

    /**
     * Each message is a four-digit code, a dash and a payload; substring(5) drops those five
     * characters, so "0103-1920x1080" passes "1920x1080" to handleResolution.
     */
    private void dispatchMessage(String data) {
        if (data == null) return;

        if (data.startsWith("0001-")) {
            PageManager.getInstance().onProcessChanged(data.substring(5));
        } else if (data.startsWith("0101-")) {
            WindowsAudioManager.getInstance().loadOutputs(data.substring(5));
        } else if (data.startsWith("0102-")) {
            WindowsAudioManager.getInstance().loadInputs(data.substring(5));
        } else if (data.startsWith("0103-")) {
            handleResolution(data.substring(5));
        } else if (data.startsWith("0104-")) {
            sendProcessList(data.substring(5));
        } else if (data.startsWith("0201-")) {
            handleVolumeChange(data.substring(5));
        } else if (data.startsWith("0202-")) {
            handleMuteChange(data.substring(5));
        } else if (data.startsWith("0300-")) {
            onClipboardChanged(data.substring(5));
        } else {
            Logger.getInstance().logError("Services", "Unknown communication: " + data);
        }
    }

    private void onClipboardChanged(String data) {
        // The payload is ignored; only a notice is printed.
        System.err.println("Clipboard changed");
    }

    /**
     * Up to two parses are tried, and the second works on the string already changed by the first;
     * the first success posts a ProcessListMsg and returns, and if both fail nothing is posted.
     */
    private void sendProcessList(String data) {
        int max = 2;
        for (int attempt = 0; attempt < max; attempt++) {
            try {
                switch (attempt) {
                    case 0:
                        // Doubled backslashes are first collapsed and then every backslash
                        // doubled, so a raw path C:\Apps\x.exe becomes the valid JSON text
                        // C:\\Apps\\x.exe.
                        data = data.replace("\\\\", "\\");
                        data = data.replace("\\", "\\\\");
                        System.err.println(data);
                        break;
                    case 1:
                        // The first step also turns an escaped quote \" into \\", which ends the
                        // JSON string early; this turns each \\" back into \".
                        data = data.replace("\\\\\"", "\\\"");
                        break;
                }
                JSONArray j = new JSONArray(data);
                EventBusHolder.getBus().post(new ProcessListMsg(j));
                return;
            } catch (Exception exc) {
                Logger.getInstance().logError("Services", "Failed to retrieve process list (attempt 1): " + exc.getMessage());
                Logger.getInstance().logInfoOrError("Services", data, true);
            }
        }
    }

    private void handleVolumeChange(String json) {
        try {
            // A missing "id" or "vol" throws JSONException before anything is set; a missing
            // "isDefault" only skips the default update.
            JSONObject j = new JSONObject(json);
            // The source volume is applied before the default check, so a message with isDefault
            // but no type still updates the source.
            WindowsAudioManager.getInstance().setSourceVolume(j.getString("id"), j.getDouble("vol"));
            if(j.has("isDefault") && j.getBoolean("isDefault")) {
                if(j.has("type"))
                    WindowsAudioManager.getInstance().setDefaultVolume(j.getInt("type"), j.getDouble("vol"));
                else
                    System.err.println("No TYPE found...");
            }
        } catch (JSONException e) {
            System.err.println("Cannot parse volume change: "+json);
        }
    }

    private void handleMuteChange(String json) {
        try {
            JSONObject j = new JSONObject(json);
            // Same shape as the volume handler, with the boolean read from "ismuted".
            WindowsAudioManager.getInstance().setSourceMuted(j.getString("id"), j.getBoolean("ismuted"));
            if(j.has("isDefault") && j.getBoolean("isDefault")) {
                if(j.has("type"))
                    WindowsAudioManager.getInstance().setDefaultMuted(j.getInt("type"), j.getBoolean("ismuted"));
                else
                    System.err.println("No TYPE found...");
            }
        } catch (JSONException e) {
            System.err.println("Cannot parse mute state change: "+json);
        }
    }

    /**
     * The input must be exactly two integers around an "x". For example, "1920x1080" posts
     * MouseLocationMessage(1920, 1080). Any other shape is dropped without a post.
     */
    private void handleResolution(String s) {
        String[] a = s.split("x");
        if (a.length != 2) return; // should have received a resolution like "1920x1080"

        int width = -1, height = -1;
        try {
            width = Integer.parseInt(a[0]);
        } catch (Exception ignored) {
            return;
        }
        try {
            height = Integer.parseInt(a[1]);
        } catch (Exception ignored) {
            return;
        }

        EventBusHolder.getBus().post(new MouseLocationMessage(width, height));
    }

    private void startProcess() {
        // While an update is enabled nothing starts and process keeps its old value, so the retry
        // loop in ensureServices calls back here every second.
        if (UpdateManager.getInstance().getUpdateEnabled()) {
            Logger.getInstance().logInfo("Services", "Touch Portal is updating, restarting services is delayed...");
            return;
        }
        File f = null;
        try {
            File baseServices = new File(MainJavaFXApp.basePath + "TouchPortalServices.exe");
            File jarServices = new File(MainJavaFXApp.jarPath + "TouchPortalServices.exe");
            // When both copies exist the one under jarPath wins; otherwise basePath is tried
            // first, then jarPath.
            if (baseServices.exists() && jarServices.exists()) {
                f = new File(MainJavaFXApp.jarPath + "TouchPortalServices.exe");
            } else {
                f = new File(MainJavaFXApp.basePath + "TouchPortalServices.exe");
                if (!f.exists()) f = new File(MainJavaFXApp.jarPath + "TouchPortalServices.exe");
            }
            if (!f.exists() && OsUtils.isWindows()) { // if still not found...
                f = new File("C:\\Program Files (x86)\\Touch Portal\\app\\TouchPortalServices.exe");
            }
            Logger.getInstance().logInfo("Services", "Starting Touch Portal services at " + f.getAbsolutePath());
            process = Runtime.getRuntime().exec("\"" + f.getAbsolutePath(), null, null);

            // Both output streams are drained on their own threads, since a child process can
            // stall once an unread pipe buffer fills.
            new ProcessOutputReader(process.getInputStream(), "LOG  ", "Services").start();
            new ProcessOutputReader(process.getErrorStream(), "ERROR", "Services").start();
        } catch (Exception exc) {
            // On an "error=740" failure the launch is retried once with the path as a single array
            // element; every other failure is only logged.
            if (exc.getMessage().contains("error=740") && f != null) {
                try {
                    process = Runtime.getRuntime().exec(new String[]{f.getAbsolutePath()}, null, null);
                    new ProcessOutputReader(process.getInputStream(), "LOG  ", "Services").start();
                    new ProcessOutputReader(process.getErrorStream(), "ERROR", "Services").start();
                } catch (Exception exce) {
                    Logger.getInstance().logError("Services", "Could not start the Touch Portal services (2)... Some actions may be non-responding because of this...");
                    Logger.getInstance().logError("Services", "Error: " + exce.getMessage());
                }
            } else {
                Logger.getInstance().logError("Services", "Could not start the Touch Portal services (1)... Some actions may be non-responding because of this...");
                Logger.getInstance().logError("Services", "Error: " + exc.getMessage());
            }
        }
    }

    /**
     * Each missing pipe gets one more try after 1 s. If either is still missing, the helper is
     * started again when it is no longer running, and both pipes are rechecked in a loop. It only
     * returns once both pipes open, so run() blocks here until then.
     */
    private void ensureServices(boolean init) {
        boolean inputGood = openInputPipe();
        boolean outputGood = openOutputPipe();

        // Logged only on the first call and only when neither pipe could be opened.
        if (init && !inputGood && !outputGood) {
            Logger.getInstance().logInfo("Services", "No services running yet, starting services...");
        }

        if (!inputGood) {
            // Do the test one more time
            try {
                sleep(1000);
            } catch (InterruptedException ex) {
            }
            inputGood = openInputPipe();
        }
        if (!outputGood) {
            // Do the test one more time
            try {
                sleep(1000);
            } catch (InterruptedException ex) {
            }
            outputGood = openOutputPipe();
        }

        // Loops until both pipes open, sleeping 1 s between rounds.
        while (!outputGood || !inputGood) {
            Logger.getInstance().logInfo("Services", "No two communication possible, retrying...");
            // Retry and do the check
            // A new helper is started only when none is running, so retries do not pile up helpers.
            if (process == null || !process.isAlive()) startProcess();
            try {
                sleep(1000);
            } catch (InterruptedException ex) {
                // If the sleep is interrupted, the output pipe is reopened at once. The loop
                // rechecks both pipes either way.
                openOutputPipe();
            }
            inputGood = openInputPipe();
            outputGood = openOutputPipe();
        }
        // Both pipes are open here; the two listing requests have their replies arrive as 0101 and
        // 0102 lines, handled by loadOutputs and loadInputs.
        if (outputPipe != null) {
            try {
                Logger.getInstance().logInfo("Services", "Initial setup calls...");
                // Commands without arguments are written bare, while those carrying arguments end
                // in a NUL character.
                outputPipe.write("listWindowsSourceOut".getBytes()); // Load Audio Outputs
                outputPipe.write("listWindowsSourceIn".getBytes()); // Load Audio Inputs
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not exit and close the windows services: " + e.getMessage());
            }
        }
    }

    private boolean openInputPipe() {
        // Read from pipe
        try {
            // Opened read-write; FileNotFoundException means the pipe is not available yet and is
            // reported as false, and each success replaces the field.
            inputPipe = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\TouchPortal", "rw");
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private boolean openOutputPipe() {
        // Write to pipe
        try {
            outputPipe = new RandomAccessFile("\\\\\\\\.\\\\pipe\\\\TPWrite", "rw");
            return true;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    private void shutdownServices() {
        // Unregistering first stops subscribers from being called while the pipes are closing.
        EventBusHolder.getBus().unregister(this);
        if (inputPipe != null) {
            try {
                inputPipe.close();
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not exit and close the windows services: (reader)" + e.getMessage());
            }
        }
        if (outputPipe != null) {
            try {
                outputPipe.close();
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not exit and close the windows services (writer): " + e.getMessage());
            }
        }
        if (process != null) {
            try {
                // The helper is killed outright and waited for; any failure here is ignored.
                process.destroyForcibly();
                process.waitFor();
            } catch (Exception ignored) {
            }
        }
        Logger.getInstance().logInfo("Services", "Closed the windows services...");
    }

    @Subscribe
    public void onToggleMuteWindowsAudioSourceMsg(AudioSourceMuteEvent msg) {
        if (outputPipe != null) {
            try {
                System.out.println("Audio Source Id= " + msg.getSourceId());
                String tmpSourceId = msg.getSourceId();
                // The two names MainAudioOutVolume and MainAudioInVolume are replaced by the
                // current default device ids, compared without case.
                if (tmpSourceId.equalsIgnoreCase("MainAudioOutVolume")) tmpSourceId = WindowsAudioManager.getInstance().getDefaultOutputId();
                else if (tmpSourceId.equalsIgnoreCase("MainAudioInVolume")) tmpSourceId = WindowsAudioManager.getInstance().getDefaultInputId();

                // Layout is device type, mute action, trimmed id, then NUL, with no separators
                // between fields.
                String command = "muteAudio:" + msg.getDeviceType() + msg.getMuteAction() + tmpSourceId.trim() + "\0";
                System.err.println(command);
                outputPipe.write(command.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onSetDefaultWindowsVolumeMsg(SetDefaultVolume msg) {
        if (outputPipe != null) {
            try {
                String targetvolume = msg.getVolume() + "";
                // Pads with leading zeros to three characters: 5 becomes "005" and 100 stays
                // "100"; longer values are left as they are.
                while (targetvolume.length() < 3) {
                    targetvolume = "0" + targetvolume;
                }
                String command = "volDefAudio:" + msg.getDeviceType() + targetvolume + "\0";
                outputPipe.write(command.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onSetVolumeWindowsAudioSourceMsg(AudioSourceVolumeEvent msg) {
        if (outputPipe != null) {
            try {
                // Same three-character padding as the default volume, with the source id appended
                // after it.
                String targetvolume = msg.getVolume() + "";
                while (targetvolume.length() < 3) {
                    targetvolume = "0" + targetvolume;
                }
                String command = "volAudio:" + msg.getDeviceType() + targetvolume + msg.getSourceId() + "\0";
                outputPipe.write(command.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onIncVolumeWindowsAudioSourceMsg(AudioSourceIncVolumeEvent msg) {
        if (outputPipe != null) {
            try {
                String targetvolume = msg.getStep() + "";
                // Positive steps are zero-padded, so 7 becomes "007"; a negative single digit gets
                // "-0" before its digits, so -5 becomes "-05"; -15 already has three characters
                // and stays "-15"; zero is sent as "000".
                if (msg.getStep() != 0) {
                    if (msg.getStep() > 0) {
                        while (targetvolume.length() < 3) {
                            targetvolume = "0" + targetvolume;
                        }
                    } else {
                        while (targetvolume.length() < 3) {
                            targetvolume = "-0" + targetvolume.replace("-", "");
                        }
                    }
                } else {
                    targetvolume = "000";
                }
                String command = "incVolAudio:" + msg.getDeviceType() + targetvolume + msg.getSourceId() + "\0";
                outputPipe.write(command.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onAppIsClosingMessage(AppClosingMessage message) {
        Logger.getInstance().logInfo("Services", "Closing the windows services...");
        if (outputPipe != null) {
            try {
                Logger.getInstance().logInfo("Services", "Force close the service process...");
                outputPipe.write("forceClose".getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not exit and close the windows services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onMouseClickEventMessage(MouseClickEvent message) {
        if (outputPipe != null) {
            try {
                String xText = "" + message.getX();
                String yText = "" + message.getY();
                // Each coordinate becomes at least six characters with leading '*', so x = 250
                // gives "***250" and -12 gives "***-12".
                xText = padToSixWithStars(xText);
                yText = padToSixWithStars(yText);
                int moveCursor = message.isMoveCursor() ? 1 : 0;

                // Layout is six-character x, six-character y, click type, then 1 or 0 for moving
                // the cursor, ending in NUL.
                String command = "clickMouse:" + xText + yText + message.getClickType() + moveCursor + "\0";
                outputPipe.write(command.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could write request to the Touch Portal windows services: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onRequestMouseLocation(MouseLocationRequest message) {
        if (outputPipe != null) {
            try {
                // Sent bare with no NUL, like the other argument-free commands.
                outputPipe.write("requestMouseLocation".getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not get mouse location: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onRequestProfInfoListMsg(ProcessListRequest message) {
        if (outputPipe != null) {
            try {
                outputPipe.write("listSystemProcesses".getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    @Subscribe
    public void onActivateWindowMsg(TextValue message) {

        if (outputPipe != null) {
            try {
                String command = "activateWindow:" + message.getText() + "\0";
                outputPipe.write(command.getBytes());
            } catch (IOException e) {
                Logger.getInstance().logError("Services", "Could not ask for process info list: " + e.getMessage());
            }
        }
    }

    /**
     * Prepends '*' until six characters; longer input is returned unchanged.
     */
    private String padToSixWithStars(String input) {
        while (input.length() < 6) {
            input = "*" + input;
        }
        return input;
    }
}
