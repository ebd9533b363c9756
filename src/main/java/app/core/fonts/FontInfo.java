package app.core.fonts;

import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;

/**
 * Holds a font's display name, its family and its file. scale and offset default to 1.0 and 0, so
 * they have no effect.
 */
public class FontInfo {

	private String name;
	private String family;
	private String file;
	double scale = 1.0;
	double offset = 0;
	
	public FontInfo(String name, String family, String file) {
		this.file = file;
		this.family = family;
		this.name = name;
	}

	public String getFamily() {
		return family;
	}
	
	public String getFile() {
		return file;
	}
	
	
	/**
	 * Returns the extra vertical gap that one line break adds at this size.
	 */
	public double measureLineSpacing(double fontSize) {
		Font font = new Font(family, fontSize);
		Text t = new Text("One gline");
		t.setFont(font);
		t.setBoundsType(TextBoundsType.VISUAL);	// measure the visual bounds of the glyphs
		Text t2 = new Text("One gline\nOne gline");
		t2.setFont(font);
		t2.setBoundsType(TextBoundsType.VISUAL);
		
		// height of two lines minus twice the height of one line
		return t2.getLayoutBounds().getHeight() - t.getLayoutBounds().getHeight() - t.getLayoutBounds().getHeight();
	}
	
}
