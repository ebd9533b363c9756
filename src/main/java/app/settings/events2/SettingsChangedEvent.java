package app.settings.events2;

/**
 * Bus message: a settings control changed its value, so the open settings tab has unsaved changes.
 */
public class SettingsChangedEvent {
}
