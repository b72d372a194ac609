/*
 * Finds the service through the dialog's registry and writes an end time with unblockUntil. It
 * then tells the VPN rules to read that id again and finishes.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.UnblockDialogActivity;

/**
 * Unblocks the service of uid for TEMP_UNBLOCK_MS only: the VPN service rules read the end time
 * and block it again after that. Then closes.
 */
public final class TempUnblockListener implements View.OnClickListener {
    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    static final long TEMP_UNBLOCK_MS = 15 * 60 * 1000L;

    private final UnblockDialogActivity activity;
    private final int uid;

    public TempUnblockListener(UnblockDialogActivity activity, String pkg, int uid) {
        this.activity = activity;
        this.uid = uid;
    }

    @Override
    public final void onClick(View v) {
        BasicService service = UnblockDialogActivity.getAppRegistry(activity).store.getService(uid);
        // For example, now 1,000,000 gives an end time of 1,900,000.
        service.unblockUntil(System.currentTimeMillis() + TEMP_UNBLOCK_MS);
        // The model is updated first and the rules second, so the rules read the new end time.
        UnblockDialogActivity.getVpnManager(activity).serviceRules.update(service.getId());
        activity.finish();
    }
}
