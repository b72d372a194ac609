package app.loader;

import android.app.Activity;
import android.view.View;

/**
 * Handles a tap on a purchase row. Group 0 reads activePurchases, group 5 reads expiredPurchases,
 * and any other group passes a null purchase.
 */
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
        OfferListAdapter local_adapter = adapter;
        int local_groupPosition = groupPosition;
        int local_childPosition = childPosition;
        Offer offer = (Offer) local_adapter.getChild(local_groupPosition, local_childPosition);
        Purchase purchase = null;
        
        if (local_groupPosition == 0) 
            purchase = local_adapter.activePurchases.get(local_childPosition);
        else if (local_groupPosition == 5) 
            purchase = local_adapter.expiredPurchases.get(local_childPosition);

        // Group 0 never asks for confirmation; every other group defers to
        // PurchaseChecker.needsConfirm.
        local_adapter.openPurchase(purchase, (local_groupPosition != 0) ? PurchaseChecker.needsConfirm((Activity) local_adapter.activity, purchase, offer) : false);        
    }
}
