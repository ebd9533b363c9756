/*
 * Button handler that copies the credits list to the system clipboard as plain text, with one
 * "name: value" line per entry, in list order, after a fixed header.
 */
package app.settings;

import app.core.model4.CreditEntry;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Iterator;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowCopyEntriesHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowCopyEntriesHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      String text = "Control Deck desktop data: \n\n";

      CreditEntry entry;
      // The loop's update clause does the appending, after each next(); an empty list copies just
      // the header.
      for(Iterator iterator = this.window.creditsList.getItems().iterator(); iterator.hasNext(); text = text + entry.getName() + ": " + entry.getValue() + "\n") {
         entry = (CreditEntry)iterator.next();
      }

      StringSelection selection = new StringSelection(text);
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
   }
}
