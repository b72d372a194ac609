/*
 * One listener can serve several views, since the Purchase comes from whichever view was clicked.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.UnblockDialogActivity;

/**
 * Purchase upsell of the unblock dialog: opens the Purchase carried by the view's tag.
 */
public final class UpsellClickListener implements View.OnClickListener {
    private final UnblockDialogActivity activity;

    public UpsellClickListener(UnblockDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The tag must hold a Purchase; any other type throws ClassCastException.
        UnblockDialogActivity.startPurchaseUpsell(activity, (Purchase) v.getTag());
    }
}
