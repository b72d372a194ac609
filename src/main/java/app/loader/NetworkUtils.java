/*
 * Static helpers that read connectivity from the context held by ServiceLocator and read the VPN
 * state and settings from VpnManager; connection drops are forwarded to ConnectionCache.
 * isConnected builds on isOnline, so both the network and the VPN status must report connected.
 */
package app.loader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirevio.dataeyesdk.VpnManager;

/**
 * Network and VPN helpers for the screens: connectivity checks and dropping the connections of
 * a blocked service.
 */
public final class NetworkUtils
{
    private NetworkUtils()
    {
    }

    private static NetworkInfo activeNetwork()
    {
        Context context = ServiceLocator.getInstance(null).getContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** A network is connected. */
    public static boolean isOnline()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** Online and the VPN has its interface up. */
    public static boolean isConnected()
    {
        // Relies on the locator's service 3 being a VpnManager.
        return isOnline() && ((VpnManager) ServiceLocator.getInstance(null).getService(3)).status.isConnected();
    }

    /** Mobile data may be used: the active network is mobile or the "mobile" setting allows it. */
    public static boolean isMobileAllowed()
    {
        // Any value of the "mobile" setting except "0" allows mobile data, including no value;
        // e.g. on Wi-Fi with "0" this gives false, and on a mobile network it gives true whatever
        // the setting.
        NetworkInfo info = activeNetwork();
        return (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE)
                || !"0".equals(VpnManager.getSetting("mobile"));
    }

    /** Drops the open connections of a service that has just been blocked. */
    public static void blockService(int serviceId)
    {
        ConnectionCache.close(serviceId);
    }

    public static void closeConnections(int uid)
    {
        ConnectionCache.close(uid);
    }
}
