/*
 * Static helpers only. isEnabled reports whether the VPN runs, and the two handlers record event
 * "vpn screen" with 1 for on and 0 for off.
 */
package app.loader;

import android.content.Context;

import com.brirevio.dataeyesdk.VpnManager;

/**
 * Screen changes while the VPN runs: each is recorded in the app's usage events.
 */
public final class ScreenStateHandler
{
    private ScreenStateHandler()
    {
    }

    public static boolean isEnabled()
    {
        return VpnManager.isRunning();
    }

    public static void onScreenOn(Context context)
    {
        ServiceLocator.getAnalyticsLogger(context).record("vpn screen", 1);
    }

    public static void onScreenOff(Context context)
    {
        ServiceLocator.getAnalyticsLogger(context).record("vpn screen", 0);
    }
}
