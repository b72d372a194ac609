/*
 * Flips the group's expanded flag on each click and shows or hides the details panel to match;
 * offer rows are handed to the adapter to render only when the group opens.
 */
package app.loader;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row and button of a category: shows or hides the category's offers in the details panel.
 */
final class GroupToggleListener implements View.OnClickListener {
    private final OfferListAdapter adapter;
    private final LinearLayout panel;
    private final LayoutInflater inflater;
    private final LinearLayout details;
    private final OfferListAdapter.OfferGroup offerGroup;

    GroupToggleListener(OfferListAdapter adapter, LinearLayout panel, LayoutInflater inflater,
                        LinearLayout details, OfferListAdapter.OfferGroup offerGroup) {
        this.adapter = adapter;
        this.panel = panel;
        this.inflater = inflater;
        this.details = details;
        this.offerGroup = offerGroup;
    }

    @Override
    public final void onClick(View v) {
        offerGroup.expanded = !offerGroup.expanded;

        if (offerGroup.expanded) {
            // Rows are rendered before the panel is made visible, and again on every reopening.
            adapter.renderGroupOffers(inflater, details, offerGroup);
            panel.setVisibility(View.VISIBLE);
        } else {
            // Collapsing only hides the panel; whatever rows it holds stay there until the next
            // expansion renders again.
            panel.setVisibility(View.GONE);
        }
    }
}
