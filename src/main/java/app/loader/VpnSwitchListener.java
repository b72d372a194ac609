/*
 * Reacts to the VPN switch. Inside a lock on a string literal it drops the change while
 * ExpandState reports a toggle in progress; otherwise it starts a toggle, schedules the settle
 * check and disables the switch. Turning on starts the VPN if it isn't running and marks first use
 * both in ExpandState and, on a separate thread, in preferences. Turning off opens a BlockDialog
 * with a VpnConfirmCallback when confirmation is required and the VPN is running; otherwise it
 * stops the VPN at once.
 */
package app.loader;

import android.widget.CompoundButton;

import com.brirevio.dataeyesdk.VpnManager;

final class VpnSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Read by ServiceUsedMarker and VpnConfirmCallback to reach the current activity.
     */
    ExpandState fragment;

    VpnSwitchListener(ExpandState expandState)
    {
        fragment = expandState;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked)
    {
        // String literals are interned, so every block synchronized on this same literal anywhere
        // in the process shares this lock.
        synchronized ("lf.de.service_lock")
        {
            if (ExpandState.toggleInProgress)
            {
                return;
            }
            ExpandState.startToggle();
            ExpandState.scheduleSettleCheck();
            ExpandState.vpnSwitch.setEnabled(false);
        }

        VpnManager vpnManager = (VpnManager) ServiceLocator.getInstance(fragment.getActivity()).getService(3);
        AnalyticsLogger analyticsLogger = ServiceLocator.getAnalyticsLogger(fragment.getActivity());

        if (checked)
        {
            if (!VpnManager.isRunning())
            {
                analyticsLogger.events.track(null, 20);
                vpnManager.controller.start();
                Analytics.track(Analytics.CATEGORY_VPN, Analytics.ACTION_TOGGLE, Analytics.LABEL_ON);
                if (!ExpandState.serviceUsed)
                {
                    // ExpandState.markServiceUsed is called right after starting the thread,
                    // without waiting for the preference write.
                    new Thread(new ServiceUsedMarker(this)).start();
                    ExpandState.markServiceUsed();
                    return;
                }
            }
        } else
        {
            // When stopNeedsConfirmation is true and the VPN is running, the stop waits for the dialog's
            // callback.
            if (ExpandState.stopNeedsConfirmation(fragment) && VpnManager.isRunning())
            {
                // The stop is deferred to the dialog callback instead of happening here.
                new BlockDialog(fragment.getActivity(), new VpnConfirmCallback(this, analyticsLogger, vpnManager)).show();
            } else
            {
                // Reached when no confirmation is needed or when the VPN isn't running; stop is
                // called in both cases.
                analyticsLogger.events.track(null, 21);
                vpnManager.controller.stop();
                Analytics.track(Analytics.CATEGORY_VPN, Analytics.ACTION_TOGGLE, Analytics.LABEL_OFF);
            }
        }
    }
}
