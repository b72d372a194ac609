/*
 * Dismisses the purchase dialog; the offer passed to the constructor is not kept.
 */
package app.loader;

import android.view.View;

/**
 * Cancel of OfferPurchaseDialog: closes it without buying.
 */
final class CancelClickListener3 implements View.OnClickListener {
    private final OfferPurchaseDialog dialog;

    CancelClickListener3(OfferPurchaseDialog dialog, Offer offer) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
