/*
 * After a paste, and unless the editor is loading a page, records the navigation name as the
 * page's target, registers the page and saves it.
 */
package app.options;

import app.core.pages.PageManager;

import javafx.scene.control.TextField;

class OptionsNameField extends TextField {

    /**
     * Creates a new instance.
     */
    OptionsNameField(OptionsPanel optionsPanel) {
        super();
        panel = optionsPanel;
    }

    @Override
    public void paste() {
        super.paste();
        // The loading check keeps a page that is still being loaded from being registered and
        // saved.
        if (!this.panel.editor.isLoadingPage()) {
            this.panel.page.setNavigationTarget(this.panel.navigationNameField.getText());
            PageManager.getInstance().addPage(panel.page);
            this.panel.page.save();
        }
    }

    final OptionsPanel panel;
}
