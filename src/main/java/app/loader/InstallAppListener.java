package app.loader;

import android.view.View;

/**
 * Button of a purchased app offer whose app is not installed: opens the store link.
 */
final class InstallAppListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final Offer offer;
    private final OfferInfo info;
    private final Purchase purchase;

    InstallAppListener(OfferListAdapter adapter, Offer offer, OfferInfo info, Purchase purchase) {
        this.adapter = adapter;
        this.offer = offer;
        this.info = info;
        this.purchase = purchase;
    }

    @Override
    public final void onClick(View v) {
        AppLauncher.openStoreLink(adapter.activity, info, false);
    }
}
