/*
 * Receives the page selector's result: cancel, new page or new folder.
 */
package app.core.folderdialog;

public interface SelectorListener {

    void onCancel();

    void onAdd(String name, String targetFolder);

    void onAddFolder(String name, String targetFolder);
}
