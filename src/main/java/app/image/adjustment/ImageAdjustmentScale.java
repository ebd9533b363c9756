/*
 * Shrinks the image to kP percent of curImg's size using the AWT scaling hint stored in kT, and
 * centers it on a transparent canvas of the full size that is written back into img. Source pixels
 * come from a copy of img converted to an AWT image. createPanel edits kP with a slider from 1 to
 * 100 and kT with a combo, and notifies the listener on each change.
 */
package app.image.adjustment;

import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.util.ImageUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.VBox;

public class ImageAdjustmentScale extends ImageAdjustment{

	/**
	 * Defaults: 90 percent and the AWT default scaling hint.
	 */
	public ImageAdjustmentScale(AdjustmentListener listener) {
		super();
		this.listener = listener;
		this.keyType = "IMAGE_ADJUSTMENT_SCALE";
		this.setValue("kP", 90);
		this.setValue("kT", java.awt.Image.SCALE_DEFAULT);
	}

	@Override
	public void apply(WritableImage img, Image curImg) {
		Image fxOriginalImg = ImageUtils.copyImage(img);
		int imgWidth = (int)curImg.getWidth();
		int imgHeight = (int)curImg.getHeight();
		double percentage = (Integer)this.getValue("kP") / 100.0;
		// Keeps the result at least one pixel wide and tall: a 50x50 image at 1 percent gives 0.5,
		// which is raised to 1.
		double scaleWidth = Math.max(1.0, imgWidth * percentage);
		double scaleHeight = Math.max(1.0, imgHeight * percentage);
		// Offsets that center the scaled image
		int startX = (imgWidth - (int)scaleWidth) / 2;
		// Example: 200x100 at 90 percent scales to 180x90 and is drawn at offset (10, 5); integer
		// division drops the odd pixel, so a 101-wide image at 50 percent (50 wide) starts at x
		// 25.
		int startY = (imgHeight - (int)scaleHeight) / 2;
		// Holds one of java.awt.Image's SCALE_* hints, passed straight to getScaledInstance.
		int scaleType = (int)this.getValue("kT");
		
		java.awt.Image image = SwingFXUtils.fromFXImage(fxOriginalImg, null);
		java.awt.Image scaledNew = image.getScaledInstance((int)scaleWidth, (int)scaleHeight, scaleType);
		
		// Canvas the size of curImg; areas outside the scaled image stay fully transparent.
		BufferedImage temp = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = temp.createGraphics();
		g.setComposite(AlphaComposite.SrcOver);
		g.setColor(new Color(0, 0, 0, 0));
		g.fillRect(0, 0, imgWidth, imgHeight);
		g.drawImage(scaledNew, startX, startY, null);
		g.dispose();
		
		// Converts the finished canvas into img.
		SwingFXUtils.toFXImage(temp, img);
	}

	@Override
	public VBox createPanel() {
		AdjustmentPanel panel = new AdjustmentPanel(1);
		panel.addLabel(1, Messages.getMessage("ImageAdjustmentScale.prefix"), true);
		panel.addSlider(2, (Integer)this.getValue("kP"), 1, 100, 1, option -> {
			setValue("kP", option);
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		panel.addLabel(2, "%    " + Messages.getMessage("TimerAction.label_using_timer_system"), true);
		// Ids are the AWT hint constants, so the chosen id can go to getScaledInstance unchanged.
		ArrayList<ChoiceItem> methodChoices = new ArrayList<ChoiceItem>();
		methodChoices.add(new ChoiceItem(java.awt.Image.SCALE_DEFAULT, "Default method"));
		methodChoices.add(new ChoiceItem(java.awt.Image.SCALE_FAST, "Fast method"));
		methodChoices.add(new ChoiceItem(java.awt.Image.SCALE_SMOOTH, "Smooth method"));
		methodChoices.add(new ChoiceItem(java.awt.Image.SCALE_REPLICATE, "Replicate method"));
		methodChoices.add(new ChoiceItem(java.awt.Image.SCALE_AREA_AVERAGING, "Area Averaging method"));
		panel.addComboBox(3, ChoiceItem.class, methodChoice((int)this.getValue("kT")), methodChoices, option -> {
			setValue("kT", ((ChoiceItem)option).getId());
			if (listener != null) {
				listener.onAdjustmentChanged();
			}
		});
		return panel;
	}
	
	/**
	 * Unknown stored values show the default method.
	 */
	private ChoiceItem methodChoice(int value) {
		ChoiceItem corresponding = null;
		switch(value) {
			case java.awt.Image.SCALE_FAST:
				corresponding = new ChoiceItem(java.awt.Image.SCALE_FAST, "Fast method");
				break;
			case java.awt.Image.SCALE_SMOOTH:
				corresponding = new ChoiceItem(java.awt.Image.SCALE_SMOOTH, "Smooth method");
				break;
			case java.awt.Image.SCALE_REPLICATE:
				corresponding = new ChoiceItem(java.awt.Image.SCALE_REPLICATE, "Replicate method");
				break;
			case java.awt.Image.SCALE_AREA_AVERAGING:
				corresponding = new ChoiceItem(java.awt.Image.SCALE_AREA_AVERAGING, "Area Averaging method");
				break;
			default:
				corresponding = new ChoiceItem(java.awt.Image.SCALE_DEFAULT, "Default method");
				break;
		}
		return corresponding;
	}

}
