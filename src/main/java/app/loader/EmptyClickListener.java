/*
 * Runs the refresher's onRefresh of MainActivity when the adapter's activity is one; under any
 * other activity the click does nothing.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.MainActivity;

/**
 * Text of the empty current-offers group: fetches the offers again.
 */
final class EmptyClickListener implements View.OnClickListener {
    private final OfferListAdapter adapter;

    EmptyClickListener(OfferListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View v) {
        if (adapter.activity instanceof MainActivity) ((MainActivity) adapter.activity).refresher.onRefresh();
    }
}
