/*
 * Runnable that sums the lengths of all regular files under a folder and writes the formatted
 * total into a label.
 */
package app.settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import app.util.FileUtil;

import javafx.application.Platform;
import javafx.scene.control.Label;

class SettingsWindowFolderSizeTask implements Runnable {
   final SettingsWindow window;
   private final File file;
   private final Label label;

   SettingsWindowFolderSizeTask(SettingsWindow window, File file, Label label) {
      this.window = window;
      this.file = file;
      this.label = label;
   }

   public void run() {
      long size = 0L;

      try {
         size = Files.walk(this.file.toPath()).map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
      } catch (IOException e) {
         // On IOException the total stays 0, so the label shows the formatted size of zero.
         e.printStackTrace();
      }

      long totalSize = size;
      Label sizeLabel = this.label;
      // Platform.runLater puts the label update on the JavaFX application thread, whatever thread
      // runs this task.
      Platform.runLater(() -> {
         sizeLabel.setText(FileUtil.formatFileSize(totalSize));
      });
   }
}
