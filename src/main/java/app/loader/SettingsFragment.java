/*
 * onCreateView gets the VPN manager and the service store from the locator. It wires the buttons,
 * the switch and the spinner to listener classes and keeps the shared objects in fields. The
 * fields are null until the view is made. BlockAllTask runs the bulk change on a background
 * thread, with a toast around it.
 */
package app.loader;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import java.util.ArrayList;

/**
 * Settings: block all and unblock all, the blocking switch and the day the data month starts.
 */
public class SettingsFragment extends Fragment {
    /** What the blocking switch sets: the VPN manager's blocking of every service. */
    static final class Blocker {
        final VpnManager manager;

        Blocker(VpnManager manager) {
            this.manager = manager;
        }
    }

    AnalyticsLogger analytics;
    Blocker blocker;
    private VpnManager vpn;
    private ServiceStore store;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        ServiceLocator locator = ServiceLocator.getInstance(activity);
        analytics = ServiceLocator.getAnalyticsLogger(activity);
        // Services 3 and 1 are the VPN manager and the service holder.
        vpn = (VpnManager) locator.getService(3);
        blocker = new Blocker(vpn);
        store = ((ServiceHolder) locator.getService(1)).store;

        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        view.findViewById(R.id.btnBlockAll).setOnClickListener(new BlockAllClickListener(this));
        view.findViewById(R.id.btnUnblockAll).setOnClickListener(new UnblockAllClickListener(this));

        Switch blocking = (Switch) view.findViewById(R.id.switchBlocking);
        // The current state is shown before the listener is set, so this setChecked does not fire
        // it.
        blocking.setChecked(blocker.manager.isBlocking());
        blocking.setOnCheckedChangeListener(new BlockSwitchListener(this));

        ArrayList<String> days = new ArrayList<String>();
        // Days 1 to 31 as text, so position 0 is day 1.
        for (int day = 1; day <= 31; day++) {
            days.add(String.valueOf(day));
        }
        Spinner monthStart = (Spinner) view.findViewById(R.id.spinnerMonthStart);
        monthStart.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, days));
        // The stored value is a position, 0 (day 1) by default. It is set without animation,
        // before the listener is attached.
        monthStart.setSelection(Prefs.get("lf.de.month_start", 0, Integer.class), false);
        monthStart.setOnItemSelectedListener(new MonthStartListener(this));
        return view;
    }

    /**
     * Mode 1 blocks and mode 2 unblocks every service, in its model and the VPN service rules. The
     * progress message is a toast, as the screen closes as soon as the task starts.
     */
    final class BlockAllTask extends AsyncTask<Long, Object, Object> {
        /**
         * Any mode other than 2 blocks.
         */
        private final int mode;
        private final Context context;
        private final Toast progress;

        BlockAllTask(int mode, String message) {
            this.mode = mode;
            // The application context outlives the activity, which may close while the task runs.
            // getActivity must not be null when the task is built.
            this.context = getActivity().getApplicationContext();
            // Built here, on the thread that creates the task, since a toast needs a looper
            // thread.
            this.progress = Toast.makeText(context, message, Toast.LENGTH_LONG);
        }

        @Override
        protected void onPreExecute() {
            progress.show();
        }

        @Override
        protected Object doInBackground(Long... params) {
            if (mode == 2) {
                // Unblocking uses the same static helper as the dialog button.
                UnblockAllListener.unblockAll(context);
                return null;
            }
            for (BasicService service : store.getServices()) {
                // Services that are already blocked are skipped, so a second block-all changes
                // nothing.
                if (!service.isBlocked()) {
                    service.block();
                    // For each service the order is the model first, then NetworkUtils, then the
                    // VPN rules for that id.
                    NetworkUtils.blockService(service.getId());
                    vpn.serviceRules.update(service.getId());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cancels the toast when the work ends, even if its time has not run out.
            progress.cancel();
        }
    }
}
