/*
 * Opens the detail screen for one offer when its row or button is tapped, passing the offer id as
 * the "offer" extra.
 */
package app.loader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.brirevio.globe.de.R;

final class OfferClickListener2 implements View.OnClickListener {

	private final Offer offer;
	private OfferListAdapter2 adapter;

	OfferClickListener2(OfferListAdapter2 adapter, Offer offer) {
		this.adapter = adapter;
		this.offer = offer;
	}

	@Override
	public void onClick(View view) {
		// The view must have been inflated with an Activity context, or this cast fails.
		Activity activity = (Activity) view.getContext();
		Intent intent = new Intent(activity, OfferDetailActivity.class);
		intent.putExtra("offer", offer.getId());
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
		// Finishing the current activity takes it off the back stack once the detail screen opens.
		activity.finish();
	}

}
