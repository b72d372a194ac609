/*
 * Handles the outcome of the stop-confirmation dialog that VpnSwitchListener opens. onCancel stops
 * the VPN with the same tracking as an unconfirmed stop and then resets the shared switch, while
 * onConfirm hands the dialog action to ExpandState for the listener's activity. The static
 * readUnsignedBigEndian helper decodes an unsigned big-endian integer from a byte range and uses
 * none of the instance state.
 */
package app.loader;

import com.brirevio.dataeyesdk.VpnManager;

public final class VpnConfirmCallback implements StateCallback
{
    private VpnSwitchListener switchListener;
    private VpnManager vpnManager;
    private AnalyticsLogger analytics;

    VpnConfirmCallback(VpnSwitchListener vpnSwitchListener, AnalyticsLogger analyticsLogger, VpnManager manager)
    {
        switchListener = vpnSwitchListener;
        analytics = analyticsLogger;
        vpnManager = manager;
    }

    /**
     * Leaves every field null; onCancel and onConfirm need the three-argument constructor.
     */
    public VpnConfirmCallback()
    {
    }

    public final void onCancel()
    {
        analytics.events.track(null, 21);

        vpnManager.controller.stop();
        Analytics.track(Analytics.CATEGORY_VPN, Analytics.ACTION_TOGGLE, Analytics.LABEL_OFF);
        // The switch's settle wait may have run out while the dialog was open and shown the VPN on
        // again: the switch shows the stop and waits for it.
        ExpandState.startToggle();
        ExpandState.vpnSwitch.setChecked(false);
        ExpandState.vpnSwitch.setEnabled(false);
        ExpandState.scheduleSettleCheck();
    }

    public final void onConfirm()
    {
        ExpandState.handleDialogAction(switchListener.fragment.getActivity());
    }

    /**
     * Reads from the last byte backwards, so {0x01, 0x02} at offset 0 with length 2 gives 0x0102 =
     * 258.
     */
    public static int readUnsignedBigEndian(byte[] data, int requestedOffset, int length)
    {
        int result = 0;
        for (int i = 0; i < length; i++)
        {
            int offset = (requestedOffset + length - i) - 1;
            int b = data[offset] & 0x000000FF;

            // Only lengths up to 4 fit: a fifth byte's shift of 32 wraps to 0 in Java, and length
            // 4 with a first byte of 0x80 or more gives a negative int.
            result |= (b << (i << 3));
        }
        return result;
    }
}
