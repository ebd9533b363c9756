/*
 * Builds the XSplit settings page: an explanation text and a plugin port field. The port field's
 * validator returns an error code that the builder passes to setOnError, which shows the matching
 * message. The value is stored in Pref only through the accept handler, after isAvailable submits
 * the field.
 */
package app.settings.pages;

import app.core.dialogs.NotificationWindow;
import app.core.theme.ThemeSchemes;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.Colors;

import javafx.scene.layout.VBox;

public class XSplitPage extends SettingsPage {
    private PromptField portField = null;
    private PromptField xsplitExplain = null;

    public XSplitPage() {
        super(2, 10, Messages.getMessage("Settings.option.xsplit"), "cat_xsplit.png");
        // The category colour comes from ThemeSchemes using index 18.
        setColor(Colors.fromRgbInt(ThemeSchemes.CategoryIcons.getCategoryColor(18)));

        init();
    }

    @Override
    public void populate(VBox holder) {
        addToggleRow(holder, null, true, null);

        addField(holder, xsplitExplain);
        addField(holder, portField);
    }

    @Override
    public boolean isAvailable() {
        // The page can be submitted only if the port field accepts its value.
        if(portField.submit() != true){
            return false;
        }
        return true;
    }

    @Override
    public void save() {
        portField.reset();
    }

    @Override
    protected void init() {
        buildExplainField();
        buildPortField();
    }

    private void buildExplainField() {
        xsplitExplain = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_TEXT)
            .setLabel(Messages.getMessage("SettingsFrame.xsplit_explain"))
            .build();
    }

    private void buildPortField() {
        portField = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_TEXTFIELD)
            .setLabel(Messages.getMessage("SettingsFrame.Label_xsplit_plugin_port"))
            .setValue(Pref.getInstance().getXsplitPort())
            .setValidator((v) -> {
                // Surrounding spaces are removed first, so " 8080 " validates as 8080.
                String portStr = ((String) v).trim();
                try {
                    int port = Integer.parseInt(portStr);
                    // Only 1 to 65535 is accepted. For example, "0" or "70000" gives 900, "abc"
                    // gives 901 and "8080" gives 0.
                    if (port < 1 || port > 65535) {
                        return 900; // "Port number is not correct";
                    }
                } catch (NumberFormatException nfe) {
                    return 901; // "Port number is not a number";
                }
                return 0;
            })
            .setOnAccept((v) -> {
                    String portStr = ((String) v).trim();
                    // 4455 is stored when the text does not parse as a number.
                    int port = 4455;

                    try {
                        port = Integer.parseInt(portStr);
                        // Numbers outside the port range return without touching the stored port.
                        if (port < 1 || port > 65535) {
                            return;
                        }
                    } catch (NumberFormatException nfe) {
                        // keep the default port
                    }

                    Pref.getInstance().setXsplitPort(port);
                }
            )
            .setOnError((errCode) -> {
                // Only codes 900 and 901 show a message; any other code is ignored.
                switch(errCode){
                    case 900:
                        // port number is not correct
                        NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_incorrect"));
                        break;
                    case 901:
                        // port number is not a number
                        NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_is_not_number"));
                        break;
                }
            })
            .build();
    }
}
