/*
 * Names of the usage events and the method that writes them to the log. Callers pass one category,
 * one action and a label, which can be a constant here or any other value. track joins them with
 * slashes under the tag Analytics; nothing is sent or stored beyond the log line.
 */
package app.loader;

import android.util.Log;

/**
 * The app's usage events: each is a category, an action and a label, written to the log by
 * track.
 */
public final class Analytics {
    /**
     * The categories, actions and labels are plain strings, so two constants may share a value, as
     * CATEGORY_VPN and ACTION_VPN do.
     */
    public static final String CATEGORY = "App";
    public static final String CATEGORY_OFFER = "Offer";
    public static final String CATEGORY_OFFERS = "Offers";
    public static final String CATEGORY_PURCHASE = "Purchase";
    public static final String CATEGORY_REWARD = "Reward";
    public static final String CATEGORY_SETTINGS = "Settings";
    public static final String SOURCE_UNBLOCK = "Unblock";
    public static final String ACTION_BLOCKING = "Blocking";
    public static final String ACTION_CLICK = "Click";
    public static final String ACTION_LAUNCH = "Launch";
    public static final String ACTION_LIST_SHOWN = "ListShown";
    public static final String ACTION_OPEN = "Open";
    public static final String ACTION_PURCHASE = "Purchase";
    public static final String ACTION_RESULT = "Result";
    public static final String ACTION_STORE = "Store";
    public static final String ACTION_VPN = "Vpn";
    public static final String LABEL_OFF = "Off";
    public static final String LABEL_ON = "On";
    public static final String LABEL_OFFERS = "Offers";
    public static final String LABEL_VPN_OFF = "VpnOff";
    public static final String LABEL_VPN_ON = "VpnOn";
    public static final String CATEGORY_VPN = "Vpn";
    public static final String ACTION_TOGGLE = "Toggle";

    /** Records one event; the label may be any value (an offer, a name) or null. */
    public static void track(String category, String action, Object label) {
        // For example track(CATEGORY_OFFER, ACTION_CLICK, 12) logs "Offer/Click/12"; a null label
        // drops the last part, giving "Offer/Click".
        Log.i("Analytics", category + "/" + action + (label != null ? "/" + label : ""));
    }
}
