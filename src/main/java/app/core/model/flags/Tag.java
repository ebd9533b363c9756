/*
 * Holds a code and a visibility flag; passing a null visible throws on unboxing.
 */
package app.core.model.flags;

public class Tag {
    private int code = -1;
    private boolean visible = false;
    public Tag(int code, Boolean visible) {
        this.code = code;
        this.visible = visible;
    }
}
