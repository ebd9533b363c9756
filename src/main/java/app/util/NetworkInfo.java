package app.util;

/**
 * The IPv4 address this machine's servers listen on and announce to devices: the network
 * interface the user picked (setting "usedNetworkInterface"), else the first active local one.
 * Read anew on every call, so a changed choice applies to the next server start.
 */
public class NetworkInfo {

    private static final NetworkInfo instance = new NetworkInfo();

    private NetworkInfo() {
    }

    public static NetworkInfo getInstance() {
        return instance;
    }

    public String getIpAddress() {
        return ThreadUtils.getLastConnection().getSubtitle();
    }

    public String getAddress() {
        return getIpAddress();
    }

    public String getLocalAddress() {
        return getIpAddress();
    }
}
