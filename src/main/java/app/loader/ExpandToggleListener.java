/*
 * Toggles an offer's details panel on each click. The panel's current visibility decides the
 * direction: expanding first fills the details view through PurchaseChecker and then shows the
 * panel, and collapsing only hides it. Both directions record the new state under the purchase id
 * in the adapter's expandedOffers map.
 */
package app.loader;

import android.view.View;
import android.widget.LinearLayout;

final class ExpandToggleListener implements View.OnClickListener
{
    private final LinearLayout contentView;
    private OfferListAdapter owner;
    private final Offer offer;
    private final LinearLayout toggleView;
    private final Purchase purchase;

    ExpandToggleListener(OfferListAdapter adapter, LinearLayout panel, LinearLayout details,
                         Offer offer, Purchase purchase)
    {
        owner = adapter;
        toggleView = panel;
        contentView = details;
        this.offer = offer;
        this.purchase = purchase;
    }

    public final void onClick(View view)
    {
        if (toggleView.getVisibility() == View.GONE)
        {
            // Details are rebuilt on every expand, before the panel becomes visible, so it never
            // shows stale content.
            PurchaseChecker.populateDetails(owner.activity, contentView, offer, false);
            toggleView.setVisibility(View.VISIBLE);
            owner.expandedOffers.put(purchase.getId(), true);
        } else
        {
            toggleView.setVisibility(View.GONE);
            owner.expandedOffers.put(purchase.getId(), false);
        }
    }
}
