/*
 * Pairs a name with a page and records whether the name is a device name or an instance name.
 * describe turns this into a localised label from Messages, and the page can be changed after
 * construction while the name and kind stay fixed.
 */
package app.core.connection;

import app.frames.Messages;

public class ConnectionDefaultPage {
    private ConnectionType connectionType = ConnectionType.CONNECTION_WITH_DEVICENAME;
    private String name = "";
    private String page = "";

    public ConnectionDefaultPage(String name, ConnectionType connectionType, String page) {
        this.page = page;
        this.name = name;
        this.connectionType = connectionType;
    }

    /**
     * Integer form of the kind: 1 means instance name, and any other value means device name.
     */
    public ConnectionDefaultPage(String name, int connectionType, String page) {
        this.page = page;
        this.name = name;
        if (connectionType == 1) {
            this.connectionType = ConnectionType.CONNECTION_WITH_INSTANCENAME;
        } else {
            this.connectionType = ConnectionType.CONNECTION_WITH_DEVICENAME;
        }
    }

    public ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public String getName() {
        return this.name;
    }

    public String getPage() {
        return this.page;
    }

    public void setPage(String pageName) {
        this.page = pageName;
    }

    @Override
    public String toString() {
        return "( ConnectionDefaultPage - [Name: " + this.name + "] [Page: " + this.page + "] )";
    }

    /**
     * Example: a device-name entry called tablet gives the device prefix label, then -> tablet.
     */
    public String describe() {
        if (this.connectionType == ConnectionType.CONNECTION_WITH_DEVICENAME) {
            return Messages.getMessage("DefaultPage.prefix_label_for_device") + " -> " + this.name;
        } else {
            return Messages.getMessage("DefaultPage.prefix_label_for_instance_name") + " -> " + this.name;
        }
    }
}
