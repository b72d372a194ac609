/*
 * Click listener that hands the row's offer and its offer info to AppLauncher.openWeb, using the
 * adapter's activity as the host, so the offer's link opens in the in-app web page.
 */
package app.loader;

import android.view.View;

/**
 * Button of a purchased app-link offer: opens the link in the in-app web page.
 */
final class OpenPurchaseAppListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final Offer offer;
    private final OfferInfo info;

    OpenPurchaseAppListener(OfferListAdapter adapter, Offer offer, OfferInfo info, Purchase purchase) {
        this.adapter = adapter;
        this.offer = offer;
        this.info = info;
    }

    @Override
    public final void onClick(View v) {
        AppLauncher.openWeb(adapter.activity, offer, info);
    }
}
