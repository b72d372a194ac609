/*
 * Records a purchase analytics event for the offer, then asks the adapter to open the purchase
 * with the refresh flag that was fixed when the listener was built.
 */
package app.loader;

import android.view.View;

final class OfferActionListener implements View.OnClickListener {
    private OfferListAdapter adapter;
    private final Offer offer;
    private final Purchase purchase;
    private final boolean refresh;
    
    OfferActionListener(OfferListAdapter _adapter, Offer _offer, Purchase _purchase, boolean _refresh) {
        adapter = _adapter;
        offer = _offer;
        purchase = _purchase;
        refresh = _refresh;
    }
    
    @Override
    public final void onClick(View v) {
        Analytics.track(Analytics.CATEGORY_PURCHASE, Analytics.ACTION_PURCHASE, offer);
        adapter.openPurchase(purchase, refresh);        
    }
}
