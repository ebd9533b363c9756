package app.core.model3;

import app.core.messages.ActionColorSchemaChangedMsg;
import app.core.messages.ColorSchemaChangedMsg;

/**
 * Bus event: the colour scheme has changed.
 */
public class ColorSchemeChanged implements ColorSchemaChangedMsg, ActionColorSchemaChangedMsg {
}
