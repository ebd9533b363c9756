package app.plugin;

import app.core.controls.AppPaths;
import app.core.log.Logger;

import java.io.File;
import java.io.IOException;

/**
 * Starts the plugin service process and attaches loggers to its output.
 */
class LaunchTask implements Runnable {
    final Plugin plugin;
    private final String command;

    LaunchTask(Plugin plugin, String command) {
        this.plugin = plugin;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            File pluginDir = new File(AppPaths.getPluginsFolder() + File.separator + this.plugin.folderName + File.separator);
            Logger.getInstance().logInfo("Plugin System", "Executing plugin service: " + command);
            // The working directory is the plugin's own folder, so relative paths in the command
            // resolve there.
            this.plugin.process = Runtime.getRuntime().exec(command, null, pluginDir);
            // Both streams are drained on their own threads so the child cannot block on a full
            // pipe buffer.
            new StreamLogger(this.plugin.process.getErrorStream(), "ERROR", this.plugin.getName(), this.plugin.getSanitizedId()).start();
            new StreamLogger(this.plugin.process.getInputStream(), "LOG  ", this.plugin.getName(), this.plugin.getSanitizedId()).start();
        } catch (IOException e) {
            Logger.getInstance().logError("Plugin System", "Trying to execute the plugin service but it failed:  " + command + "(" + e.getLocalizedMessage() + ")");
        }
    }
}
