/*
 * Click handler for the in-use button: records an open event for the offer in Analytics, then has
 * the adapter open the purchase with the flag false, the same path as ExpiredOfferListener.
 */
package app.loader;

import android.view.View;

/**
 * "In use" button of an active purchase that carries no app: opens the purchase.
 */
final class InUseListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final Purchase purchase;
    private final Offer offer;

    InUseListener(OfferListAdapter adapter, Purchase purchase, Offer offer) {
        this.adapter = adapter;
        this.purchase = purchase;
        this.offer = offer;
    }

    @Override
    public final void onClick(View v) {
        Analytics.track(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_OPEN, offer);
        adapter.openPurchase(purchase, false);
    }
}
