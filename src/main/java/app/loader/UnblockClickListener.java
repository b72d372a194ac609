/*
 * Same flow as TempUnblockListener, but the unblock has no end time.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.UnblockDialogActivity;

/**
 * Unblocks the service of uid in its model and the VPN service rules, then closes.
 */
public class UnblockClickListener implements View.OnClickListener {
    private final UnblockDialogActivity activity;
    private final int uid;

    public UnblockClickListener(UnblockDialogActivity activity, String pkg, int uid) {
        this.activity = activity;
        this.uid = uid;
    }

    @Override
    public final void onClick(View v) {
        // Needs the uid to still have an installed package, since getService returns null
        // otherwise.
        BasicService service = UnblockDialogActivity.getAppRegistry(activity).store.getService(uid);
        service.unblock();
        // The model is updated first and then the rules for that id.
        UnblockDialogActivity.getVpnManager(activity).serviceRules.update(service.getId());
        activity.finish();
    }
}
