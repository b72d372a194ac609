/*
 * Click handler that asks AppLauncher to open the store link of the offer's info from the
 * adapter's activity, passing false as its flag.
 */
package app.loader;

import android.view.View;

/**
 * Button of a purchased app offer whose app is not installed: opens the store link.
 */
final class InstallAppListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final OfferInfo info;

    InstallAppListener(OfferListAdapter adapter, Offer offer, OfferInfo info, Purchase purchase) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public final void onClick(View v) {
        AppLauncher.openStoreLink(adapter.activity, info, false);
    }
}
