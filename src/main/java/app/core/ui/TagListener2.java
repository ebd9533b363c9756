/*
 * Callbacks a TagChip2 uses to report removal or a changed value.
 */
package app.core.ui;

public interface TagListener2 {
	void onTagRemoved(TagChip2 chip);

	void onTagChanged(TagChip2 chip, Object value);

}
