/*
 * Fragment whose switch turns the VPN on or off and whose arrow shows or hides a details panel
 * with a connected count. Its state sits in static fields shared by every instance and by the
 * listener classes. The toggle flag drops repeated toggles, and a settle check polls VpnManager
 * until its running state matches the switch, then unlocks the switch.
 */
package app.loader;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

/**
 * Page with the VPN switch and the expandable details (the connected count). A page of
 * MainActivity.
 */
public class ExpandState extends Fragment {
    /**
     * Static, so the expanded state survives the view being rebuilt; onCreateView restores the
     * arrow and panel from it.
     */
    static boolean expanded = false;
    static boolean toggleInProgress = false;
    static boolean serviceUsed = false;
    /**
     * Static and used on the main thread only: the settle check and handleDialogAction reach the
     * switch through it, so it points at the most recently created view.
     */
    static Switch vpnSwitch;

    /** Settle checks are 500 ms apart; after 20 the switch shows the VPN state as it is. */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int settleChecks = 0;
    private static final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            boolean running = VpnManager.isRunning();
            // Traced: with the VPN still off and the switch on, checks 1 to 19 repost; at the
            // 20th, about 10 seconds after the toggle, the switch is set to off and enabled
            // anyway.
            if (running != vpnSwitch.isChecked() && ++settleChecks < 20) {
                handler.postDelayed(this, 500);
                return;
            }
            // Set while toggleInProgress is still true, so a change listener that reads the flag
            // sees the toggle as still running.
            vpnSwitch.setChecked(running);
            toggleInProgress = false;
            vpnSwitch.setEnabled(true);
        }
    };

    private final ControllerHolder holder = new ControllerHolder();
    private View details;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again on each view creation, so the static flag follows the stored preference.
        serviceUsed = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("lf.de.service_used", false);
        View view = inflater.inflate(R.layout.expand_state, container, false);
        vpnSwitch = (Switch) view.findViewById(R.id.vpnSwitch);
        vpnSwitch.setChecked(VpnManager.isRunning());
        vpnSwitch.setOnCheckedChangeListener(new VpnSwitchListener(this));
        ImageView arrow = (ImageView) view.findViewById(R.id.ivExpand);
        arrow.setImageResource(expanded ? R.drawable.collapse : R.drawable.expand);
        arrow.setOnClickListener(new ExpandToggleListener2(this, arrow));
        details = view.findViewById(R.id.lyDetails);
        holder.controller = new ConnectionController((TextView) view.findViewById(R.id.tvCount));
        update();
        return view;
    }

    /** Shows the details while expanded and then asks for the connected count. */
    void update() {
        details.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (expanded) {
            // Posted rather than run directly, so the count request runs after onCreateView has
            // returned.
            handler.post(new CallbackRunnable(holder));
        }
    }

    /** A toggle starts: later toggles are dropped until the VPN state settles. */
    static void startToggle() {
        toggleInProgress = true;
    }

    /** Re-enables the switch once the VPN state matches it. */
    static void scheduleSettleCheck() {
        settleChecks = 0;
        // Removing a pending check first means a second toggle restarts the 20-check window rather
        // than running two polls at once.
        handler.removeCallbacks(settleCheck);
        handler.postDelayed(settleCheck, 500);
    }

    /** The VPN has been started once: the service-used flag is being stored. */
    static void markServiceUsed() {
        serviceUsed = true;
    }

    /** Stopping asks first while the account has an active purchase. */
    static boolean stopNeedsConfirmation(ExpandState fragment) {
        AccountManager account = (AccountManager) ServiceLocator.getInstance(fragment.getActivity()).getService(5);
        // Relies on the locator's service 5 being an AccountManager.
        return !account.store.getActivePurchases().isEmpty();
    }

    /** The stop was not confirmed: the VPN stays on and the switch shows it again. */
    static void handleDialogAction(Activity activity) {
        vpnSwitch.setChecked(true);
    }
}
