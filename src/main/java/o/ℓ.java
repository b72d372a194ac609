/*
 * Wraps ConnectivityManager and TelephonyManager lookups so a receiver can get the active network,
 * classify it as mobile or Wi-Fi, and read the operator name.
 */
package o;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The network helper of NetworkStateReceiver: the active network, its kind and the operator name.
 */
public final class \u2113
{
    private final Context context;

    private \u2113(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Returns a new helper on every call; nothing is cached.
     */
    public static \u2113 \u02ca(Context context)
    {
        return new \u2113(context);
    }

    /** The active network, or null. */
    public NetworkInfo \u02ce()
    {
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** 0 for a connected mobile network, 1 for a connected Wi-Fi, -1 for none. */
    public Integer \u02ca()
    {
        NetworkInfo info = \u02ce();
        // A network that exists but is still connecting counts as none.
        if (info == null || !info.isConnected()) return -1;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return 0;
        // Other connected types, such as Ethernet, also give -1.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : -1;
    }

    /** The name of the network operator. */
    public String \u02cb()
    {
        // Gives the operator name that the phone reports, which can be empty when no mobile
        // network is registered.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }
}
