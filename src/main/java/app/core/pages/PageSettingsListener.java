/*
 * Callbacks through which PageSettingsPanel reports user edits to page settings, mostly as old and
 * new values. The panel calls them only while its suppressEvents flag is clear, except
 * onGridSizeChanged, which selectTab sends regardless of the flag.
 */
package app.core.pages;

import app.core.model4.ChoiceItem;
import app.core.ui.NumericSpinner;

import java.io.File;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public interface PageSettingsListener {

    void onLayoutTypeChanged(ChoiceItem oldValue, ChoiceItem newValue);

    void onUpgradeChanged(String oldValue, String newValue, VBox upgradeListBox, ScrollPane upgradeScroll);

    void onToggleChanged(boolean isSelected);

    void onTargetChanged(String oldValue, String newValue);

    void onTextPasted(String text);

    void onBackgroundRemoved();

    void onBackgroundImageChosen(File selectedFile);

    void onBackgroundColorChanged(Color value);

    void onMarginChanged(int oldVal, int newVal);

    void onGroupButtonsChanged(boolean isSelected);

    void onGrowButtonsChanged(boolean isSelected);

    /**
     * Both spinners are passed so the implementation can read or reset the column and row pair
     * together.
     */
    void onGridCountChanged(int oldVal, int newVal, NumericSpinner gridColumnsSpinner, NumericSpinner gridRowsSpinner);

    void onGridSpanChanged(int oldVal, int newVal, NumericSpinner gridColumnsSpinner, NumericSpinner gridRowsSpinner);

    void onSpaceChanged(int oldVal, int newVal, NumericSpinner spaceSlider);

    void onNavigationModeChanged(String oldValue, String newValue, ComboBox<String> navigationCombo);

    /**
     * Receives the panel's width and the height the panel was just set to, for example 220 when
     * the background tab is selected.
     */
    void onGridSizeChanged(int panelWidth,int height);


}
