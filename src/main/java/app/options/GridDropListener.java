/*
 * Handles files and text dropped onto one grid slot, fixed by the row and column given at
 * construction. A dropped image file, once the user confirms, is scaled or copied into the icons
 * folder under a time-based name and set as that slot's button icon. Dropped text is read as a
 * premade control id. The matching control opens a setup stage whose callback fills the control's
 * JSON template with replacement values, adapts the result to the user's choices and applies it to
 * the slot through the grid.
 */
package app.options;

import app.action.handlers.ChangeButtonVisualsAction;
import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.premade.PremadeControl;
import app.core.premade.PremadeControls;
import app.core.premade.Replacement;
import app.core.premade.ui.PremadeSetupStage;
import app.core.ui.DropListener;
import app.frames.Messages;
import app.frames.StatusLevel;
import app.main.MainStage;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

class GridDropListener implements DropListener {

    /**
     * Creates a new instance.
     *
     * @param g The owning control.
     * @param row The row.
     * @param column The column.
     */
    GridDropListener(ButtonGridPane g, int row, int column) {
        grid = g;
        slotRow = row;
        slotColumn = column;
    }

    @Override
    public void onFileDropped(String file) {
        // The test is a case-sensitive substring match anywhere in the path, so "pic.png"
        // qualifies while "PIC.PNG" does not.
        boolean useIcon = file.contains(".png") || file.contains(".jpg") || file.contains(".gif");
        if (useIcon) {
            if (Dialogs.confirm(Messages.getMessage("MainFrame.Message_would_you_use_dropped_file_as_new_icon_image_for_button"))) {
                ButtonConfig config = grid.page.getButton(slotRow, slotColumn).copy(false);
                // Files already inside the icons folder skip this whole branch, so the button is
                // not changed for them.
                if (!file.contains(AppPaths.getIconsFolder())) {
                    boolean scale = true;
                    String extension = ".png";
                    // The lowercased path picks the extension: "photo.jpg" gives ".jpg" with
                    // scaling, "anim.gif" gives ".gif" without scaling, and anything else keeps
                    // ".png". The gif check runs last, so it wins when both appear.
                    if (file.toLowerCase().contains(".jpg")) {
                        extension = ".jpg";
                    }
                    if (file.toLowerCase().contains(".gif")) {
                        extension = ".gif";
                        scale = false;
                    }
                    // The name is the current time in milliseconds plus the extension, so drops
                    // made in different milliseconds get distinct files.
                    String newFileName = new Date().getTime() + extension;
                    String path = AppPaths.getIconsFolder() + File.separator + newFileName;
                    try {
                        if (scale) {
                            // Thumbnailator fits the image within 128 by 128 with an alpha channel
                            // and picks the output format from the path's extension.
                            Thumbnails.of(file).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(path);
                        } else {
                            File source = new File(file);
                            File target = new File(path);
                            // GIFs are copied byte for byte instead of being re-encoded.
                            Files.copy(source, target);
                        }
                    } catch (IOException ex) {
                        // A failed copy keeps the button's current icon.
                        return;
                    }
                    // Only the bare file name is stored, and only after the file has been written;
                    // an IOException returns before this point.
                    config.setIconFile(newFileName);
                    grid.setButton(slotRow, slotColumn, config);
                }
            }
        }
    }

    @Override
    public void onTextDropped(String text) {
        //A premade button has been dropped
        int defaultId = -1;
        int id;
        try {
            // The text must be a plain integer once trimmed; anything else is logged and the drop
            // is ignored.
            id = Integer.parseInt(text.trim());
        } catch (Exception ex) {
            Logger.getInstance().logError("Premade Controls", "Could not drop premade control. Id is corrupt.");
            return;
        }
        PremadeControl control = PremadeControls.getInstance().findControlById(id);
        if (control == null) {
            Logger.getInstance().logError("Premade Controls", "Could not drop premade control. No matching ID found.");
            return;
        }
        Coordinate coordinate = new Coordinate(slotRow, slotColumn);
        // Nothing is applied to the slot until the setup stage calls this callback with the user's
        // choices.
        PremadeSetupStage stage = new PremadeSetupStage(control, coordinate, (action) -> {
            String template = control.getTemplate().toString();
            for (Replacement replacement : control.getReplacements()) {
                // For this type the placeholder is replaced together with its quotes, so the value
                // lands in the JSON unquoted: a template {"v":"CODE"} with link 5 becomes {"v":5}.
                // Other types replace the bare code, so a placeholder inside quotes stays part of
                // a string.
                if (replacement.getType().equalsIgnoreCase("INT_STRING_LIST")) {
                    template = template.replace("\"" + replacement.getCode() + "\"", replacement.getExternalLink());
                } else {
                    template = template.replace(replacement.getCode(), replacement.getExternalLink());
                }
            }
            try {
                ButtonConfig data = ButtonConfig.fromJson(new JSONObject(template));
                // The theme and every visuals-changing action, among press actions and event
                // actions, take their look from the setup result.
                data.loadFromTheme(action);
                for (Action2 a : data.getPressActions()) {
                    if (a instanceof ChangeButtonVisualsAction) {
                        ((ChangeButtonVisualsAction) a).loadFromState(action);
                    }
                }
                for (Action2 a : data.getEventActions()) {
                    if (a instanceof ChangeButtonVisualsAction) {
                        ((ChangeButtonVisualsAction) a).loadFromState(action);
                    }
                }
                if (data.getHoldValueAction() != null) {
                    // The hold value action is kept only when the theme has an on-hold look;
                    // otherwise both hold actions are cleared.
                    if (action.getOnHoldButton() != null) {
                        ((ChangeButtonVisualsAction) data.getHoldValueAction()).loadFromState(action);
                        ((ChangeButtonVisualsAction) data.getHoldValueAction()).removeChange(1);
                    } else {
                        data.setHoldValueAction((Action2) null);
                        data.setHoldAction((Action2) null);
                    }
                }
                // The rebuilt JSON is what the grid applies; the tab refresh and the message
                // happen only when applyJson reports success.
                JSONObject newConfig = data.buildJson(false, false);
                if (grid.applyJson(newConfig, coordinate)) {
                    MainStage.instance.refreshCurrentTab(false);
                    // The done message is shown only when the control has one that is not blank.
                    if (control.getDoneMessage() != null && !control.getDoneMessage().isBlank()) {
                        NotificationWindow.showMessage(MainStage.instance, Messages.getMessage("PremadeControls.title_premade_button_added"), control.getDoneMessage(), StatusLevel.NORMAL);
                    }
                }
            } catch (Exception ex) {
                // Any failure while parsing the filled template, loading or building the config
                // lands here and is both logged and shown to the user.
                Logger.getInstance().logError("Premade Controls", "Could not create new button data with uservalues. " + ex.getMessage());
                NotificationWindow.showError(MainStage.instance, Messages.getMessage("PremadeControls.error_msg.button_failed_parsing_user_values"));
            }
        });
        stage.show();
    }

    /**
     * The owning grid.
     */
    final ButtonGridPane grid;

    /**
     * The row.
     */
    private final int slotRow;

    /**
     * The column.
     */
    private final int slotColumn;

}
