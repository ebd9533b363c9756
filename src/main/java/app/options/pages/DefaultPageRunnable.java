/*
 * Wraps a call to the editor panel's openDefaultPage in a Runnable, so that action can be passed
 * wherever a task object is expected.
 */
package app.options.pages;

import app.options.PageEditorPanel;
public class DefaultPageRunnable implements Runnable{
    final PageEditorPanel panel;

    public DefaultPageRunnable(PageEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.openDefaultPage();
    }
}
