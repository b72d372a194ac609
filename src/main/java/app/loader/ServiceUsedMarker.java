/*
 * Writes true to the service-used preference with a synchronous commit; VpnSwitchListener runs it
 * on its own thread the first time the VPN is switched on.
 */
package app.loader;

import android.preference.PreferenceManager;

final class ServiceUsedMarker implements Runnable
{
    private VpnSwitchListener switchListener;

    ServiceUsedMarker(VpnSwitchListener vpnSwitchListener)
    {
        switchListener = vpnSwitchListener;
    }

    public final void run()
    {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(switchListener.fragment.getActivity()).edit();
        editor.putBoolean("lf.de.service_used", true);
        editor.commit();
    }
}
