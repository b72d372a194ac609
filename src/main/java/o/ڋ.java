/*
 * Static access, through the ServiceLocator, to event reporting and to the VPN's enabled state.
 * The class cannot be instantiated.
 */
package o;

import com.brirevio.dataeyesdk.VpnManager;

import app.loader.EventReporter;
import app.loader.ServiceLocator;

/**
 * The VPN side of the system handlers: whether the VPN is switched on, and cell-offer events.
 */
public final class \u068b
{
    private \u068b()
    {
    }

    /** Reports an event with its value (a matched location offer reports 1, 1). */
    public static void \u02cb(int event, int value)
    {
        EventReporter.getInstance(ServiceLocator.getInstance(null).getContext()).report(event, value);
    }

    /** The user has switched the VPN on. */
    public static boolean \u1428()
    {
        // Casts service 3 to VpnManager, so the cast fails if another type is registered there.
        return ((VpnManager) ServiceLocator.getInstance(null).getService(3)).state.isEnabled();
    }
}
