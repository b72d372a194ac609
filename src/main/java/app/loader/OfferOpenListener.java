/*
 * Opens the offer detail screen like OfferClickListener does. When the tag is a Purchase, it adds
 * the purchase's id under the purchase key and skips marking the offer as opened.
 */
package app.loader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brirevio.globe.de.R;

final class OfferOpenListener implements View.OnClickListener {
    private OfferListAdapter adapter;
    private final Offer offer;
    private final Object tag;
    
    OfferOpenListener(OfferListAdapter _adapter, Offer _offer, Object _tag) {
        adapter = _adapter;
        offer = _offer;
        tag = _tag;
    }
    
    @Override
    public final void onClick(View v) {
    	Activity activity = (Activity) v.getContext();
    	Intent intent = new Intent(activity, OfferDetailActivity.class);

    	intent.putExtra("offer", offer.getId());

    	if (tag instanceof Purchase)
    		intent.putExtra("purchase", ((Purchase) tag).getId());
    	else if (!adapter.openedIds.contains(offer.getId()) && OfferListAdapter.isNewOffer(offer))
    		adapter.openedIds.add(offer.getId());

        Analytics.track(Analytics.CATEGORY_OFFERS, Analytics.ACTION_OPEN, offer);
    	activity.startActivityForResult(intent, 2);
    	activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
    }

}
