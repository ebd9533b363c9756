/*
 * Callback that receives a single string value; TemplateField calls it from buildText.
 */
package app.core.ui;

public interface TextListener2
{
	public abstract void onValueChanged(String newValue);
}
