package app.core.settings.config;

/**
 * Editor settings handed to the icon editor by the window that opens it; every current caller
 * passes none.
 */
public class Configuration {
}
