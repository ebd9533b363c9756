/*
 * Builds the Visual settings page: two dropdowns for the action layout theme and the colour
 * scheme, plus an editor for "premade controls" themes. Themes are read from a JSON array in Pref
 * when the page is built. They are kept in the in-memory themes list while being edited, and
 * written back to Pref only when the page is submitted. A combo box selects a theme by name.
 * Selecting one rebuilds editBox with a name field, three groups of button-style controls and a
 * remove button. Name lookups ignore case, so names that differ only in case count as the same
 * theme.
 */
package app.settings.pages;

import app.core.dialogs.Dialogs;
import app.core.model4.ChoiceItem;
import app.core.theme.ThemeSchemes;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.settings.Theme;
import app.util.ImageCache;
import app.util.ThreadUtils;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.json.JSONArray;

public class VisualPage extends SettingsPage {
    private PromptField themeDropdown = null;
    private PromptField colorDropdown = null;

    /**
     * Replaced by a fresh VBox each time populate runs, so the themes section is rebuilt in the
     * new holder.
     */
    private VBox themeBox = new VBox(10);
    /**
     * Working copy of all themes; edits in the theme editor change these objects directly until
     * isAvailable saves them.
     */
    private ArrayList<Theme> themes = new ArrayList<>();

    /**
     * Created once and kept across refreshes, so an open theme editor survives
     * refreshThemeControls rebuilding the rest of the section.
     */
    private VBox editBox = null;

    /**
     * Created lazily on the first refresh that has at least one theme, then reused so its handlers
     * are registered only once.
     */
    private ComboBox<String> themeCombo = null;
    /**
     * Name of the theme last set by a rename. The combo handler skips reopening the editor for
     * this name, and a rename to this same name is ignored. A mouse click on the combo clears it
     * to "".
     */
    private String lastSelectedTheme = "";

    public VisualPage() {
        super(2, 0, Messages.getMessage("Settings.option.visual"), "cat_visuals.png");
        init();
    }

    @Override
    public void populate(VBox holder) {
        // Same opening row as the other settings pages; the two dropdowns follow it.
        addToggleRow(holder, null, true, null);

        addField(holder, themeDropdown);
        addField(holder, colorDropdown);

        // == Section: Premade Controls Themes ==
        addTitle(holder, Messages.getMessage("SettingsFrame.Title_themes_premade_controls"));
        addThemesSection(holder);
    }

    @Override
    public boolean isAvailable() {
        // The dropdowns are submitted first; if either fails, the method returns false and the
        // themes are not saved.
        if(themeDropdown.submit() != true){
            return false;
        }
        if(colorDropdown.submit() != true){
            return false;
        }

        // Save PMC themes
        JSONArray themeArr = new JSONArray();
        // Serialises every theme, including ones created or renamed in this session, and replaces
        // the whole stored array.
        for (Theme theme : themes) {
            themeArr.put(theme.toJson());
        }
        Pref.getInstance().setPmcThemes(themeArr);
        return true;
    }

    @Override
    public void save() {
        themeDropdown.reset();
        colorDropdown.reset();
    }

    @Override
    protected void init() {
        buildThemeDropdown();
        buildColorDropdown();

        // Clearing first means init can run again without adding the stored themes a second time.
        themes.clear();
        String themedata = Pref.getInstance().getPmcThemes();
        // The stored preference is parsed as a JSON array; each element becomes one Theme in
        // stored order.
        JSONArray arr = new JSONArray(themedata);
        for (int i = 0 ; i < arr.length(); i++) {
            themes.add(Theme.fromJson(arr.getJSONObject(i)));
        }
    }

    private void buildThemeDropdown() {
        // The dropdown shows labels, so the stored id is turned into its label here, and the
        // reverse happens on accept.
        String selectedLayoutStyle = ThemeSchemes.getLayoutStyle(Pref.getInstance().getActionTheme()).getLabel();
        ArrayList<String> layoutStyles = new ArrayList<>();
        for (ChoiceItem layoutStyle : ThemeSchemes.getLayoutStyles()) {
            layoutStyles.add(layoutStyle.getLabel());
        }
        themeDropdown = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_DROPDOWNBOX)
            .setLabel(Messages.getMessage("SettingsFrame.Label_Action_theme"))
            .setValue(selectedLayoutStyle)
            .setItems(layoutStyles)
            .setOnAccept((v) -> {
                ChoiceItem chosenLayoutStyle = ChoiceItem.findByLabel(ThemeSchemes.getLayoutStyles(), (String)v);
                // If no layout style has the chosen label, the stored action theme is left as it
                // was.
                if (chosenLayoutStyle != null) {
                    Pref.getInstance().setActionTheme(chosenLayoutStyle.getId());
                }
            })
            .build();
    }

    private void buildColorDropdown() {
        ArrayList<String> schemes = new ArrayList<>();
        // These display names are converted to a scheme id by ThemeSchemes.schemeIdFromName on
        // accept, and back with schemeNameFromId for the initial value.
        schemes.add("Multi-Colored");
        schemes.add("Blue");
        schemes.add("Green");
        schemes.add("Grey");
        schemes.add("Pastels");
        schemes.add("Purple");

        colorDropdown = (new PromptFieldBuilder())
            .setType(ControlType.TYPE_DROPDOWNBOX)
            .setLabel(Messages.getMessage("SettingsFrame.Label_Action_colors"))
            .setValue(ThemeSchemes.schemeNameFromId(Pref.getInstance().getColorScheme()))
            .setItems(schemes)
            .setOnAccept((v) -> {
                    Pref.getInstance().setColorScheme(
                        ThemeSchemes.schemeIdFromName((String)v)
                    );
                }
            )
            .build();
    }

    private void addThemesSection(VBox holder) {
        // A new VBox replaces any earlier one, so controls from a previous populate are not moved
        // into this holder.
        themeBox = new VBox(10);
        holder.getChildren().add(themeBox);
        VBox.setMargin(themeBox, new Insets(20, 0, 50, 0));

        this.refreshThemeControls();
    }

    private void refreshThemeControls() {
        // Lets the controls be rebuilt even before addThemesSection has created the box.
        if (themeBox == null) {
            themeBox = new VBox(10);
            themeBox.setPadding(new Insets(0,0, 50, 0));
        }
        themeBox.getChildren().clear();

        Button newBtn = new Button(Messages.getMessage("General.new"));
        newBtn.getStyleClass().add("SettingsButton");
        // Asks for a theme name in a 500-wide undecorated dialog, centred on the main stage.
        newBtn.setOnAction((an) -> {
            System.err.println("New Pressed");

            TextInputDialog dialog = new TextInputDialog("");
            dialog.initStyle(StageStyle.UNDECORATED);
            dialog.setContentText(Messages.getMessage("PremadeControls.create_new_inputbox_lbl_content"));
            dialog.setHeaderText(Messages.getMessage("PremadeControls.create_new_inputbox_lbl_title"));
            dialog.getDialogPane().getStylesheets().add("dialogs.css");

            dialog.getDialogPane().setPrefWidth(500);
            dialog.getDialogPane().setMinWidth(500);
            dialog.getDialogPane().setMaxWidth(500);

            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
            Point pt = ThreadUtils.getCenteredPoint(MainStage.instance, 500, 200);
            dialogStage.setX(pt.x);
            dialogStage.setY(pt.y);

            Optional<String> result = dialog.showAndWait();
            // ifPresent runs only when the dialog returns a value; a cancelled dialog returns an
            // empty Optional and no theme is added.
            result.ifPresent(name -> {
                // A blank name such as "   " becomes "Unnamed Theme", and ensureUniqueName then
                // adjusts it against the existing themes before it is added.
                if (name == null || name.isBlank()) {
                    name = "Unnamed Theme";
                }

                Theme theme = new Theme();
                theme.setName(name);
                theme.ensureUniqueName(themes);
                themes.add(theme);

                // The refresh is deferred with runLater. When this is the first theme, the refresh
                // is also what creates themeCombo, because the list was empty before. So the null
                // check passes after it, and the new theme is selected and opened in the editor.
                Platform.runLater(() -> {
                    this.refreshThemeControls();
                    if (themeCombo != null) {
                        themeCombo.setValue(theme.getName());
                        this.showThemeEditor(theme.getName());
                    }
                });

            });
        });

        // With no themes only the "new" button is shown; the combo and editBox appear once at
        // least one theme exists.
        if (themes.size() == 0) {
            themeBox.getChildren().add(newBtn);
            VBox.setMargin(newBtn, new Insets(0, 0, 0, 30));
        } else {
            HBox selectionBox = new HBox(10);

            if (themeCombo == null) {
                themeCombo = new ComboBox<>();
                themeCombo.getStyleClass().add("SettingsComboBox");
                themeCombo.setStyle("-fx-font-family: 'Poppins';-fx-font-size: 14px;");
                themeCombo.setPrefWidth(300);
                themeCombo.setMaxWidth(300);
                themeCombo.setMinWidth(300);

                // Set Default Value
                System.err.println("Set Value: default|");
                themeCombo.setValue(Messages.getMessage("PremadeControls.lbl_select_premade_controls_theme"));

                // A null value, or the name last set by a rename, does not reopen the editor, so
                // the form being edited is not rebuilt underneath the user.
                themeCombo.setOnAction((ae) -> {
                    if (themeCombo.getValue() == null) {
                        return;
                    }
                    if (lastSelectedTheme.equalsIgnoreCase(themeCombo.getValue())) {
                        return;
                    }
                    this.showThemeEditor(themeCombo.getValue());
                });

                // A mouse click clears lastSelectedTheme, so picking the same name by hand
                // afterwards opens its editor again.
                themeCombo.setOnMouseClicked((me) -> {
                    lastSelectedTheme = "";
                });
            }
            // The item list is refilled on every refresh, because themes may have been added,
            // renamed or removed since the combo was created.
            this.refreshComboItems();

            selectionBox.getChildren().addAll(themeCombo, newBtn);
            themeBox.getChildren().add(selectionBox);

            if (editBox == null) {
                editBox = new VBox(10);
            }
            // The reused editBox is re-added below the selection row, so the current editor is
            // kept in place.
            themeBox.getChildren().add(editBox);

            VBox.setMargin(selectionBox, new Insets(0, 0, 0, 30));
        }
    }

    private void refreshComboItems() {
        // Refill the theme selection box
        if (themeCombo != null) {
            // Names are copied out first and the items are then replaced in one clear and addAll,
            // keeping the combo's order the same as the themes list.
            ArrayList<String> ops = new ArrayList<>();
            for (Theme t : themes) {
                ops.add(t.getName());
            }
            themeCombo.getItems().clear();
            themeCombo.getItems().addAll(ops);
            System.err.println("Readded all themes event");
        }
    }

    private void showThemeEditor(String themeName) {
        // Opens only the first theme whose name matches without regard to case, then stops.
        for (Theme t : themes) {
            if (!t.getName().equalsIgnoreCase(themeName)) {
                continue;
            }

            // Clears the previous theme's controls so that only one editor is shown at a time.
            editBox.getChildren().clear();

            // Build theme name field
            PromptField nameField = new PromptFieldBuilder()
                .setType(ControlType.TYPE_TEXTFIELD)
                .setLabel(Messages.getMessage("General.name"))
                .setValue(t.getName())
                .setOnAccept((ev) -> {
                    String chosenName = (String)ev;
                    // Accepting a name equal to the last rename does nothing, so re-accepting an
                    // unchanged field has no effect.
                    if (lastSelectedTheme.equalsIgnoreCase(chosenName)) {
                        return;
                    }

                    // themeExists also matches this theme itself. So a rename that only changes
                    // case, such as "Dark" to "dark", is rejected, and a name used by another
                    // theme is silently refused.
                    if (!this.themeExists(chosenName)) {
                        t.setName(chosenName);
                        lastSelectedTheme = chosenName;

                        // Deferred so the combo items and selection change after the field's
                        // accept handling has finished.
                        Platform.runLater(() -> {
                            this.refreshComboItems();
                            themeCombo.setValue(chosenName);
                        });
                    }
                })
                .build();
            addField(editBox, nameField);

            // SUBSECTION: Default Button Theme
            addSubTitle(editBox, Messages.getMessage("PremadeControls.title_default_button_theme"));
            // Each button state gets the same set of controls, added in the same order; the
            // controls write straight into the Theme's button objects.
            t.getDefaultButton().addPreview(editBox);
            t.getDefaultButton().addBackgroundVisibleToggle(editBox);
            t.getDefaultButton().addBackgroundColor1Picker(editBox);
            t.getDefaultButton().addBackgroundColor2Picker(editBox);
            t.getDefaultButton().addRoundedCornersToggle(editBox);
            t.getDefaultButton().addTextColorPicker(editBox);
            t.getDefaultButton().addFontCombo(editBox);
            t.getDefaultButton().addTextSizeCombo(editBox);
            t.getDefaultButton().addTextAlignmentCombo(editBox);
            t.getDefaultButton().addTextPositionCombo(editBox);
            t.getDefaultButton().addTextVerticalOffsetSlider(editBox);
            t.getDefaultButton().addTextHorizontalOffsetSlider(editBox);

            // SUBSECTION: Off State Button Theme
            addSubTitle(editBox, Messages.getMessage("PremadeControls.title_off_state_button_theme"));
            t.getDisabledButton().addPreview(editBox);
            t.getDisabledButton().addBackgroundVisibleToggle(editBox);
            t.getDisabledButton().addBackgroundColor1Picker(editBox);
            t.getDisabledButton().addBackgroundColor2Picker(editBox);
            t.getDisabledButton().addRoundedCornersToggle(editBox);
            t.getDisabledButton().addTextColorPicker(editBox);
            t.getDisabledButton().addFontCombo(editBox);
            t.getDisabledButton().addTextSizeCombo(editBox);
            t.getDisabledButton().addTextAlignmentCombo(editBox);
            t.getDisabledButton().addTextPositionCombo(editBox);
            t.getDisabledButton().addTextVerticalOffsetSlider(editBox);
            t.getDisabledButton().addTextHorizontalOffsetSlider(editBox);

            // SUBSECTION: On Hold State Button Theme
            addSubTitle(editBox, Messages.getMessage("PremadeControls.title_on_hold_state_button_theme"));
            // Only the on-hold state has an extra toggle deciding whether its style is applied at
            // all; otherwise it matches the other two groups.
            t.getOnHoldButton().addShouldApplyToggle(editBox);
            t.getOnHoldButton().addPreview(editBox);
            t.getOnHoldButton().addBackgroundVisibleToggle(editBox);
            t.getOnHoldButton().addBackgroundColor1Picker(editBox);
            t.getOnHoldButton().addBackgroundColor2Picker(editBox);
            t.getOnHoldButton().addRoundedCornersToggle(editBox);
            t.getOnHoldButton().addTextColorPicker(editBox);
            t.getOnHoldButton().addFontCombo(editBox);
            t.getOnHoldButton().addTextSizeCombo(editBox);
            t.getOnHoldButton().addTextAlignmentCombo(editBox);
            t.getOnHoldButton().addTextPositionCombo(editBox);
            t.getOnHoldButton().addTextVerticalOffsetSlider(editBox);
            t.getOnHoldButton().addTextHorizontalOffsetSlider(editBox);

            // SUBSECTION: Button: Remove Current Button Theme
            addField(editBox, (new PromptFieldBuilder())
                .setType(ControlType.TYPE_BUTTON)
                .setLabel(Messages.getMessage("PremadeControls.button_remove_current_button_theme"))
                .setColor("#bb2222")
                .setAction((e) -> {
                    // Remove button function
                    if (Dialogs.confirm(Messages.getMessage("PremadeControls.msg.are_you_sure_to_remove_the_theme"))) {
                        // Remove
                        for (Iterator<Theme> iterator = themes.iterator(); iterator.hasNext(); ) {
                            Theme st = iterator.next();
                            // Removal compares by identity, so the exact theme shown is removed
                            // even if another theme has an equal name.
                            if (st == t) {
                                iterator.remove();
                                break;
                            }
                        }
                        // If the last theme was removed, this redraw shows only the "new" button.
                        // The combo keeps existing but is no longer in the layout.
                        this.refreshThemeControls();
                        this.refreshComboItems();

                        System.err.println("Set Value (del): |");
                        // The combo is set to "" so that no removed name stays selected.
                        themeCombo.setValue("");

                        // Clear editbox
                        editBox.getChildren().clear();
                    }
                })
                .build());

            // Stops after the first match, so at most one editor is built.
            break;
        }
    }

    /**
     * Checks for the name case-insensitively, so "Blue" and "BLUE" count as the same name.
     */
    private boolean themeExists(String name) {
        boolean _exists = false;
        for (Theme st : themes) {
            if (st.getName().equalsIgnoreCase(name)) {
                _exists = true;
                break;
            }
        }
        return _exists;
    }
}
