/*
 * Builds and shows the menu of effects the editor can add, opened by the editor's add button. Each
 * click creates a new themed context menu. The menu has color, gradient and shape submenus
 * followed by single effect entries. Every entry comes from IconEditor.createMenuItem, so choosing
 * one runs the editor's switch for that number, which appends the matching adjustment layer and
 * redraws the preview.
 */
package app.iconedit;

import app.core.theme.ThemeManager;
import app.frames.Messages;

import java.awt.MouseInfo;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;

/**
 * Action handler for the add button; it holds the editor that builds the items and the button that
 * anchors the menu.
 */
class AddEffectMenuHandler implements EventHandler<ActionEvent> {

	final IconEditor editor;
	private final Button button;

	AddEffectMenuHandler(IconEditor editor, Button button) {
		this.editor = editor;
		this.button = button;
	}

	@Override
	public void handle(ActionEvent e) {
		// A new menu is built on every click, so no menu or item state is kept between clicks.
		final ContextMenu context = new ContextMenu();
		context.getStyleClass().add("GenericContextMenu");
		// Applies the same palette as the editor window so the popup matches the current theme.
		context.setStyle(ThemeManager.getInstance().getPaletteDescription());

		// The numbers passed to createMenuItem are the case labels of its switch, not menu
		// positions; for example, 6 adds a ColorBlendAdjustment even though it is listed third
		// here.
		Menu colorMenu = new Menu(Messages.getMessage("IconEdit.option_group_color"));
		colorMenu.getItems().add(editor.createMenuItem(1, Messages.getMessage("IconEdit.option_overlay")));
		colorMenu.getItems().add(editor.createMenuItem(2, Messages.getMessage("IconEdit.option_replace_color")));
		colorMenu.getItems().add(editor.createMenuItem(6, Messages.getMessage("IconEdit.option_blend")));
		colorMenu.getItems().add(editor.createMenuItem(18, Messages.getMessage("IconEdit.option_hue_shift")));
		context.getItems().add(colorMenu);

		Menu gradientMenu = new Menu(Messages.getMessage("IconEdit.option_group_gradient"));
		// The same overlay and replace-color labels are reused, but 3 and 5 select the gradient
		// variants in the switch.
		gradientMenu.getItems().add(editor.createMenuItem(3, Messages.getMessage("IconEdit.option_overlay")));
		gradientMenu.getItems().add(editor.createMenuItem(5, Messages.getMessage("IconEdit.option_replace_color")));
		context.getItems().add(gradientMenu);

		Menu shapeMenu = new Menu(Messages.getMessage("IconEdit.option_group_shape"));
		shapeMenu.getItems().add(editor.createMenuItem(16, Messages.getMessage("IconEdit.option_rectangle_clip")));
		shapeMenu.getItems().add(editor.createMenuItem(17, Messages.getMessage("IconEdit.option_rectangle_color")));
		shapeMenu.getItems().add(editor.createMenuItem(20, Messages.getMessage("IconEdit.option_cirle_clip")));
		shapeMenu.getItems().add(editor.createMenuItem(19, Messages.getMessage("IconEdit.option_cirle_color")));
		context.getItems().add(shapeMenu);

		context.getItems().add(editor.createMenuItem(4, Messages.getMessage("IconEdit.option_grey_scale")));

		context.getItems().add(editor.createMenuItem(7, Messages.getMessage("IconEdit.option_blur")));
		context.getItems().add(editor.createMenuItem(8, Messages.getMessage("IconEdit.option_stroke")));
		context.getItems().add(editor.createMenuItem(9, Messages.getMessage("IconEdit.option_scale")));
		context.getItems().add(editor.createMenuItem(10, Messages.getMessage("IconEdit.option_dropshadow")));
		context.getItems().add(editor.createMenuItem(11, Messages.getMessage("IconEdit.option_glow")));
		context.getItems().add(editor.createMenuItem(12, Messages.getMessage("IconEdit.option_image_layer")));
		// Both 12 and 14 use the image layer label; the "++" suffix is the only visible
		// difference, and 14 adds an AdvancedImageLayerAdjustment.
		context.getItems().add(editor.createMenuItem(14, Messages.getMessage("IconEdit.option_image_layer") + "++"));

		context.getItems().add(editor.createMenuItem(13, Messages.getMessage("IconEdit.option_offset")));

		context.getItems().add(editor.createMenuItem(15, Messages.getMessage("Global.text")));

		// The pointer position comes from AWT in screen coordinates, which matches the
		// screen-coordinate overload of ContextMenu.show, so the menu opens where the user
		// clicked.
		context.show(button, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);

	}
}
