/*
 * Opens a file dialog for a plugin file variable and stores the chosen absolute path in the value
 * entry. The dialog filter comes from the variable's extensions, and it starts in the last used
 * file location from Pref when that path exists. After a file is picked, the optional text field
 * is updated and the action is executed. Cancelling changes nothing.
 */
package app.plugin;

import app.core.ui.OptionsField;
import app.core.utilities.Pref;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;

class PluginActionFileChooserHandler implements EventHandler<ActionEvent> {
    final PluginAction action;
    private final FileVariable variable;
    private final OptionsField field;
    private final ValueEntry entry;

    PluginActionFileChooserHandler(PluginAction action, FileVariable variable, OptionsField field, ValueEntry entry) {
        this.action = action;
        this.variable = variable;
        this.field = field;
        this.entry = entry;
    }

    public void onAction(ActionEvent actionEvent) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open file");
        // An empty extension list would give a filter that matches nothing useful, so the "*.*"
        // filter is used instead.
        if (variable.getExtensions().size() > 0) {
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("Supported files", variable.getExtensions())
            );
        } else {
            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("All files", "*.*")
            );
        }

        String startPath = Pref.getInstance().getLastUsedFileIoLocation();
        // An empty or missing stored path is skipped, so the dialog opens in the platform default
        // folder.
        if (!startPath.isEmpty()) {
            File f = new File(startPath);
            if (f.exists()) {
                fileChooser.setInitialDirectory(f);
            }
        }

        // A null owner makes the dialog unowned; the call blocks until the user picks a file or
        // cancels, and returns null on cancel.
        File loadedFile = fileChooser.showOpenDialog(null);
        if (loadedFile != null) {
            // The field may be null when no text box was built for this variable; the entry and
            // action are updated either way.
            if (field != null) {
                field.setText(loadedFile.getAbsolutePath());
            }
            entry.setValue(loadedFile.getAbsolutePath());
            action.execute(action.context);
        }
    }

    @Override
    public void handle(ActionEvent event) {
        this.onAction(event);
    }
}
