/*
 * Receives the target path of a page picked in a page tree.
 */
package app.core.folderdialog;

public interface PageSelectedListener {

    void onPagePathSelected(String path);
}
