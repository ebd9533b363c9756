package app.settings;

/**
 * The kind of control a PromptField is shown as; SettingsNodeFactory builds one per type.
 */
public enum ControlType {
    TYPE_TEXTFIELD,
    TYPE_DROPDOWNBOX,
    TYPE_SWITCH,
    TYPE_FOLDER,
    TYPE_FILE,
    TYPE_PASSWORD,
    TYPE_BUTTON,
    TYPE_TEXT,
    TYPE_BUTTON_TEXTFIELD,
    TYPE_TEXT_LIST_ITEM,
    TYPE_MULTILINE_TEXT
}
