package app.options.pages;

/**
 * Runnable that opens the default page in the given editor panel, for callers that need a
 * Runnable.
 */
class DefaultPageRunnable implements Runnable{
    final PageEditorPanel panel;

    DefaultPageRunnable(PageEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.openDefaultPage();
    }
}
