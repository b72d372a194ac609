/*
 * Opens the detail screen for a tapped offer, passing the offer's id under the offer key and
 * recording an open event.
 */
package app.loader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brirevio.globe.de.R;

final class OfferClickListener implements View.OnClickListener {
    private OfferListAdapter adapter;
    private final Offer offer;
    
    OfferClickListener(OfferListAdapter _adapter, Offer _offer) {
        adapter = _adapter;
        offer = _offer;
    }
    
    @Override
    public final void onClick(View v) {
        // The view's context must be an Activity, or this cast throws.
        Activity activity = (Activity) v.getContext();
        Intent intent = new Intent(activity, OfferDetailActivity.class);

        intent.putExtra("offer", offer.getId());

        // The contains check keeps openedIds free of duplicate ids however often the row is
        // tapped.
        if (OfferListAdapter.isNewOffer(offer) && !adapter.openedIds.contains(offer.getId()))
            adapter.openedIds.add(offer.getId());

        Analytics.track(Analytics.CATEGORY_OFFERS, Analytics.ACTION_OPEN, offer);

        // Started for a result with request code 2, which the activity's onActivityResult receives
        // when the detail screen returns; the slide-in animation replaces the default transition.
        activity.startActivityForResult(intent, 2);
        activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);        
    }
}
