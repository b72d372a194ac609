/*
 * Records one detected network switch as plain fields so it can be written with Java serialization
 * and read back at the next detection. The values of the current switch sit beside those of the
 * switch before, and mode names the kind of switch.
 */
package o;

import java.io.Serializable;

/**
 * A network switch, kept as the last used network between detections.
 * <p/>
 * For Wi-Fi, previousNetwork holds the BSSID, previousNetworkInfo the SSID and currentNetwork
 * "WIFI"; for mobile data, previousNetwork holds "MOBILE", previousNetworkInfo the network's extra
 * info and currentNetwork its class (2G ... 5G). The last* fields hold the same three values of
 * the event before.
 */
public class NetworkEvent implements Serializable {

    /**
     * Pinned so that stored bytes stay readable while the fields stay compatible. Changing it
     * makes events stored earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    public enum ChangeType {
        DATA_TO_WIFI, WIFI_TO_WIFI, WIFI_TO_DATA, DATA_TO_DATA
    }

    public final String previousNetwork;
    public final String lastPreviousNetwork;
    public final String previousNetworkInfo;
    public final String lastPreviousNetworkInfo;
    public final String currentNetwork;
    public final String lastCurrentNetwork;
    /**
     * The only field that is not final, so the kind of switch can be set after construction.
     */
    public ChangeType mode;

    public NetworkEvent(String previousNetwork, String lastPreviousNetwork, String previousNetworkInfo,
                        String lastPreviousNetworkInfo, String currentNetwork, String lastCurrentNetwork,
                        ChangeType mode) {
        this.previousNetwork = previousNetwork;
        this.lastPreviousNetwork = lastPreviousNetwork;
        this.previousNetworkInfo = previousNetworkInfo;
        this.lastPreviousNetworkInfo = lastPreviousNetworkInfo;
        this.currentNetwork = currentNetwork;
        this.lastCurrentNetwork = lastCurrentNetwork;
        this.mode = mode;
    }
}
