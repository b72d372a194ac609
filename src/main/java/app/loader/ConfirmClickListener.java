/*
 * Dismisses the purchase dialog, then buys on a new thread and shows the result on the host's UI
 * thread.
 */
package app.loader;

import android.view.View;
import android.widget.CheckBox;

/**
 * Confirm of OfferPurchaseDialog: sends the purchase, with the subscribe box, and shows the
 * outcome on the host screen.
 */
final class ConfirmClickListener implements View.OnClickListener {
    private final OfferPurchaseDialog dialog;
    private final Offer offer;
    private final OfferPurchaseDialog.OfferRef ref;
    private final CheckBox subscribe;

    ConfirmClickListener(OfferPurchaseDialog dialog, Offer offer, OfferPurchaseDialog.OfferRef ref, CheckBox subscribe) {
        this.dialog = dialog;
        this.offer = offer;
        this.ref = ref;
        this.subscribe = subscribe;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        // Read on the UI thread before the worker starts; a missing box means no subscription.
        final boolean subscribed = subscribe != null && subscribe.isChecked();
        new Thread() {
            @Override
            public void run() {
                // buy runs on this worker thread, not the main thread, and its code is posted back
                // through runOnUiThread because showResult updates the screen.
                final int result = PurchaseActivity.buy(offer, subscribed);
                ref.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ref.activity.showResult(result);
                    }
                });
            }
        }.start();
    }
}
