/*
 * Lists the device's services from ServiceStore and lets each be blocked or unblocked. The mode
 * buttons change mode, after which applyMode filters the store's services into shown and
 * showServices draws one row per entry; refreshList runs the same two steps after a change. The
 * title follows the mode through updateActionBar. Listener classes elsewhere read and write the
 * package-private fields.
 */
package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import java.util.ArrayList;

/**
 * Lists the device's services with a block/unblock button each. Mode 1 lists every service, mode 2
 * the blocked ones and mode 3 the allowed ones. Fundamental services are changed only after the
 * BasicServiceDialog confirmation.
 */
public class HostActivity extends Activity {
    /**
     * 1 lists all services, 2 the blocked ones, and any other value the allowed ones; starts at 1.
     */
    int mode = 1;
    AnalyticsLogger tracker;
    VpnManager vpnManager;
    private ServiceStore store;
    private LinearLayout list;
    private final ArrayList<BasicService> shown = new ArrayList<BasicService>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_activity);
        ServiceLocator locator = ServiceLocator.getInstance(this);
        tracker = ServiceLocator.getAnalyticsLogger(this);
        // Locator services 3 and 1 are cast to VpnManager and ServiceHolder, so the locator must
        // hold those types there.
        vpnManager = (VpnManager) locator.getService(3);
        store = ((ServiceHolder) locator.getService(1)).store;
        list = (LinearLayout) findViewById(R.id.hostList);
        findViewById(R.id.btnModeOne).setOnClickListener(new ModeOneClickListener(this));
        findViewById(R.id.btnModeTwo).setOnClickListener(new ModeTwoClickListener(this));
        findViewById(R.id.btnModeThree).setOnClickListener(new ModeThreeClickListener(this));
        findViewById(R.id.btnClose).setOnClickListener(new FinishClickListener(this));
        applyMode(this);
        showServices();
        updateActionBar();
    }

    /** Picks the services that the current mode lists. */
    static void applyMode(HostActivity host) {
        host.shown.clear();
        for (BasicService service : host.store.getServices()) {
            // The blocked state is compared with whether the mode is 2: mode 2 keeps blocked
            // services, and mode 3 keeps the unblocked ones.
            if (host.mode == 1 || (host.mode == 2) == service.isBlocked()) {
                host.shown.add(service);
            }
        }
    }

    /** Draws one row per listed service: its name and its block/unblock button. */
    void showServices() {
        list.removeAllViews();
        for (BasicService service : shown) {
            LinearLayout row = new LinearLayout(this);
            TextView name = new TextView(this);
            name.setText(service.getName());
            // Zero width with weight 1 lets the name take the remaining space while the button
            // keeps its own width.
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button button = new Button(this);
            button.setText(service.isBlocked() ? R.string.action_unblock : R.string.action_block);
            button.setOnClickListener(new BlockToggleListener(this, service, service.isFundamental(), button));
            row.addView(button);
            list.addView(row);
        }
    }

    void updateActionBar() {
        setTitle(mode == 1 ? R.string.host_mode_all : mode == 2 ? R.string.host_mode_blocked : R.string.host_mode_allowed);
    }

    /** Redraws the list after a block or unblock. */
    static void refreshList(HostActivity host) {
        applyMode(host);
        host.showServices();
    }
}
