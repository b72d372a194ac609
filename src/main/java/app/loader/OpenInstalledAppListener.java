/*
 * Click listener that hands the row's offer info to AppLauncher.openApp with the adapter's
 * activity, which launches the installed app. It always passes false as the flag.
 */
package app.loader;

import android.view.View;

/**
 * Button of a purchased app offer whose app is installed: launches the app.
 */
final class OpenInstalledAppListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final OfferInfo info;

    OpenInstalledAppListener(OfferListAdapter adapter, Offer offer, OfferInfo info, Purchase purchase) {
        this.adapter = adapter;
        this.info = info;
    }

    @Override
    public final void onClick(View v) {
        AppLauncher.openApp(adapter.activity, info, false);
    }
}
