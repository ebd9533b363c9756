package app.core.model4;

import java.awt.Color;

/**
 * A copy of a button's style, taken by ButtonConfig.getStyle and put back by applyStyle. Each slot
 * is named after the ButtonConfig field kept in it.
 */
public class Theme {

    private Color textColor;
    private int textPosition;
    private Color backgroundStart;
    private Color backgroundEnd;
    private boolean transparentBackground;
    private boolean roundedBackground;
    private int backgroundDirection;
    private boolean iconStretched;
    private int columns;
    private int rows;
    private int textAlignment;
    private int textSize;
    private int textOffset;
    private Color sliderValueColor;
    private int textHorizontalOffset;
    private int textLineSpacing;
    private boolean textShadow;
    private int guid;
    private String guData;
    private String fontFamily;
    private int textVerticalAlignment;
    private int sliderIconPosition;
    private int sliderValuePosition;
    private int sliderDirection;
    private Color sliderCurrentColor;
    private int sliderMarks;
    private int sliderTextMarks;
    private boolean sliderHasRoundedCorners;
    private boolean sliderHasShadow;
    private boolean sliderInvertedVA;
    private Color sliderControlColor;
    private int sliderControlType;

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public int getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    public Color getBackgroundStart() {
        return backgroundStart;
    }

    public void setBackgroundStart(Color backgroundStart) {
        this.backgroundStart = backgroundStart;
    }

    public Color getBackgroundEnd() {
        return backgroundEnd;
    }

    public void setBackgroundEnd(Color backgroundEnd) {
        this.backgroundEnd = backgroundEnd;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public void setTransparentBackground(boolean transparentBackground) {
        this.transparentBackground = transparentBackground;
    }

    public boolean isRoundedBackground() {
        return roundedBackground;
    }

    public void setRoundedBackground(boolean roundedBackground) {
        this.roundedBackground = roundedBackground;
    }

    public int getBackgroundDirection() {
        return backgroundDirection;
    }

    public void setBackgroundDirection(int backgroundDirection) {
        this.backgroundDirection = backgroundDirection;
    }

    public boolean isIconStretched() {
        return iconStretched;
    }

    public void setIconStretched(boolean iconStretched) {
        this.iconStretched = iconStretched;
    }

    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(int textAlignment) {
        this.textAlignment = textAlignment;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextOffset() {
        return textOffset;
    }

    public void setTextOffset(int textOffset) {
        this.textOffset = textOffset;
    }

    public Color getSliderValueColor() {
        return sliderValueColor;
    }

    public void setSliderValueColor(Color sliderValueColor) {
        this.sliderValueColor = sliderValueColor;
    }

    public int getTextHorizontalOffset() {
        return textHorizontalOffset;
    }

    public void setTextHorizontalOffset(int textHorizontalOffset) {
        this.textHorizontalOffset = textHorizontalOffset;
    }

    public int getTextLineSpacing() {
        return textLineSpacing;
    }

    public void setTextLineSpacing(int textLineSpacing) {
        this.textLineSpacing = textLineSpacing;
    }

    public boolean isTextShadow() {
        return textShadow;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public int getGuid() {
        return guid;
    }

    public void setGuid(int guid) {
        this.guid = guid;
    }

    public String getGuData() {
        return guData;
    }

    public void setGuData(String guData) {
        this.guData = guData;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getTextVerticalAlignment() {
        return textVerticalAlignment;
    }

    public void setTextVerticalAlignment(int textVerticalAlignment) {
        this.textVerticalAlignment = textVerticalAlignment;
    }

    public int getSliderIconPosition() {
        return sliderIconPosition;
    }

    public void setSliderIconPosition(int sliderIconPosition) {
        this.sliderIconPosition = sliderIconPosition;
    }

    public int getSliderValuePosition() {
        return sliderValuePosition;
    }

    public void setSliderValuePosition(int sliderValuePosition) {
        this.sliderValuePosition = sliderValuePosition;
    }

    public int getSliderDirection() {
        return sliderDirection;
    }

    public void setSliderDirection(int sliderDirection) {
        this.sliderDirection = sliderDirection;
    }

    public Color getSliderCurrentColor() {
        return sliderCurrentColor;
    }

    public void setSliderCurrentColor(Color sliderCurrentColor) {
        this.sliderCurrentColor = sliderCurrentColor;
    }

    public int getSliderMarks() {
        return sliderMarks;
    }

    public void setSliderMarks(int sliderMarks) {
        this.sliderMarks = sliderMarks;
    }

    public int getSliderTextMarks() {
        return sliderTextMarks;
    }

    public void setSliderTextMarks(int sliderTextMarks) {
        this.sliderTextMarks = sliderTextMarks;
    }

    public boolean isSliderHasRoundedCorners() {
        return sliderHasRoundedCorners;
    }

    public void setSliderHasRoundedCorners(boolean sliderHasRoundedCorners) {
        this.sliderHasRoundedCorners = sliderHasRoundedCorners;
    }

    public boolean isSliderHasShadow() {
        return sliderHasShadow;
    }

    public void setSliderHasShadow(boolean sliderHasShadow) {
        this.sliderHasShadow = sliderHasShadow;
    }

    public boolean isSliderInvertedVA() {
        return sliderInvertedVA;
    }

    public void setSliderInvertedVA(boolean sliderInvertedVA) {
        this.sliderInvertedVA = sliderInvertedVA;
    }

    public Color getSliderControlColor() {
        return sliderControlColor;
    }

    public void setSliderControlColor(Color sliderControlColor) {
        this.sliderControlColor = sliderControlColor;
    }

    public int getSliderControlType() {
        return sliderControlType;
    }

    public void setSliderControlType(int sliderControlType) {
        this.sliderControlType = sliderControlType;
    }

    /**
     * The column span of the button, kept in the columns slot.
     */
    public int getColumnSpan() {
        return columns;
    }

    /**
     * The row span of the button, kept in the rows slot.
     */
    public int getRowSpan() {
        return rows;
    }
}
