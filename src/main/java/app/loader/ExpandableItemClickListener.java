/*
 * Opens the purchase behind a tapped child row of the offer list, looking it up by group and child
 * position.
 */
package app.loader;

import android.app.Activity;
import android.view.View;

final class ExpandableItemClickListener implements View.OnClickListener {
    private OfferListAdapter adapter;
    private final int groupPosition;
    private final int childPosition;
    
    ExpandableItemClickListener(OfferListAdapter _adapter, int _groupPosition, int _childPosition) {
        adapter = _adapter;
        groupPosition = _groupPosition;
        childPosition = _childPosition;
    }
    
    @Override
    public final void onClick(View v) {
        Offer offer = (Offer) adapter.getChild(groupPosition, childPosition);
        Purchase purchase = null;
        
        // Group 0 reads active purchases, group 5 reads expired ones, and any other group gives a
        // null purchase; for example group 5, child 2 gives expiredPurchases.get(2).
        if (groupPosition == 0) 
            purchase = adapter.activePurchases.get(childPosition);
        else if (groupPosition == 5) 
            purchase = adapter.expiredPurchases.get(childPosition);

        // Group 0 skips the confirmation check.
        adapter.openPurchase(purchase, (groupPosition != 0) ? PurchaseChecker.needsConfirm((Activity) adapter.activity, purchase, offer) : false);        
    }
}
