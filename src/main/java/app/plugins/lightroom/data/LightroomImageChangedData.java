/*
 * Empty Config subtype; LightroomImageChangedEvent matches on its type alone.
 */
package app.plugins.lightroom.data;

import app.core.config.Config;

public class LightroomImageChangedData extends Config {

}
