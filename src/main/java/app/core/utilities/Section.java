/*
 * Mutable record for one CardBuilder section: its kind code, content, row height in pixels and
 * optional x/y offset. renderScaled multiplies height in place. imageWidth and imageHeight are set
 * only by the seven-argument constructor, which addBanner uses, and otherwise stay 0.
 */
package app.core.utilities;

class Section {
    public int kind;
    public Object content;
    public boolean stretch;
    public int height;
    public int imageWidth;
    public int imageHeight;
    public int offsetX;
    public int offsetY;
    final CardBuilder owner;

    public Section(CardBuilder owner, int kind, Object content, int height, boolean stretch) {
        this.owner = owner;
        offsetX = 0;
        offsetY = 0;
        this.kind = kind;
        this.content = content;
        this.height = height;
        this.stretch = stretch;
    }

    public Section(CardBuilder owner, int kind, Object content, int height, boolean stretch, int imageWidth, int imageHeight) {
        this.owner = owner;
        offsetX = 0;
        offsetY = 0;
        this.kind = kind;
        this.content = content;
        this.height = height;
        this.stretch = stretch;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
