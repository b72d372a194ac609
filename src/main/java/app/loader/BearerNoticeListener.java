/*
 * When clicked, shows a long toast that names the bearer the offer needs, read from
 * offer.getBearerId.
 */
package app.loader;

import android.view.View;
import android.widget.Toast;

import com.brirevio.globe.de.R;

/**
 * Button of a purchased offer that does not work on the subscribed bearer: tells the user which
 * bearer the offer needs.
 */
final class BearerNoticeListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final Offer offer;

    BearerNoticeListener(OfferListAdapter adapter, Offer offer) {
        this.adapter = adapter;
        this.offer = offer;
    }

    @Override
    public final void onClick(View v) {
        // The bearer id gets a G suffix to fill the string's placeholder; for example 4 is shown
        // as "4G".
        Toast.makeText(adapter.activity, String.format(adapter.activity.getString(R.string.offer_not_bearer_toast),
                offer.getBearerId() + "G"), Toast.LENGTH_LONG).show();
    }
}
