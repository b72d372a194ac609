/*
 * The static unblockAll also serves the settings screen's BlockAllTask. onClick runs it on the
 * calling thread, then reports to the optional callback and closes the dialog.
 */
package app.loader;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.brirevio.dataeyesdk.VpnManager;

import app.loader.BasicServiceDialog.ResultCallback;

/**
 * Unblocks every blocked service in its model and the VPN service rules, then reports false and
 * dismisses.
 */
public final class UnblockAllListener implements View.OnClickListener {
    private final BasicServiceDialog dialog;
    private final Activity activity;
    private final ResultCallback callback;

    public UnblockAllListener(BasicServiceDialog dialog, Activity activity, ResultCallback callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.callback = callback;
    }

    /** Unblocks every blocked service in its model and the VPN service rules. */
    public static void unblockAll(Context context) {
        ServiceLocator locator = ServiceLocator.getInstance(context);
        // The context only serves to reach the locator; services 3 and 1 are the VPN manager and
        // the service holder.
        VpnManager vpn = (VpnManager) locator.getService(3);
        for (BasicService service : ((ServiceHolder) locator.getService(1)).store.getServices()) {
            // Only services that are blocked now are touched, so a second run changes nothing.
            if (service.isBlocked()) {
                service.unblock();
                vpn.serviceRules.update(service.getId());
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Runs on the UI thread here, over every installed app.
        unblockAll(activity);

        // The callback is optional, and false is passed every time.
        if (callback != null)
            callback.onResult(false);

        // Dismissed last, after the callback.
        dialog.dismiss();
    }
}
