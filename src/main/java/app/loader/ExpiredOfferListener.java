/*
 * Click handler for an expired purchase row with no upsell: records an open event for the offer in
 * Analytics, then has the adapter open the purchase, passing false as its flag.
 */
package app.loader;

import android.view.View;

/**
 * Row of an expired purchase without an upsell: opens that purchase.
 */
final class ExpiredOfferListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final Offer offer;
    private final Purchase purchase;

    ExpiredOfferListener(OfferListAdapter adapter, Offer offer, Purchase purchase) {
        this.adapter = adapter;
        this.offer = offer;
        this.purchase = purchase;
    }

    @Override
    public final void onClick(View v) {
        Analytics.track(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_OPEN, offer);
        adapter.openPurchase(purchase, false);
    }
}
