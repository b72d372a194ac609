package app.loader;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Click handler for an offer row: it shows or hides the detail view and records the new state in
 * the adapter's expandedOffers map, keyed by the purchase id.
 */
final class ExpandToggleListener implements View.OnClickListener
{
    private final LinearLayout contentView;
    private OfferListAdapter owner;
    private final Offer prefKey;
    private final LinearLayout toggleView;
    private final Purchase stateKey;

    ExpandToggleListener(OfferListAdapter offerListAdapter, LinearLayout linearLayout, LinearLayout linearLayout1,
                         Offer offer, Purchase purchase)
    {
        owner = offerListAdapter;
        toggleView = linearLayout;
        contentView = linearLayout1;
        prefKey = offer;
        stateKey = purchase;
    }

    public final void onClick(View view)
    {
        if (toggleView.getVisibility() == View.GONE)
        {
            // The details are filled before the view is made visible, so the row has its content
            // by the time it appears.
            PurchaseChecker.populateDetails((Activity) owner.activity, contentView, prefKey, false);
            toggleView.setVisibility(View.VISIBLE);
            owner.expandedOffers.put(stateKey.getId(), true);
        } else
        {
            toggleView.setVisibility(View.GONE);
            owner.expandedOffers.put(stateKey.getId(), false);
        }
    }
}
