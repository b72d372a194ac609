package com.brirevio.globe.de;

import android.view.View;

import app.loader.Offer;

/**
 * Offer upsell of the unblock dialog: opens the Offer carried by the view's tag.
 */
final class OfferClickListener implements View.OnClickListener {
  private final UnblockDialogActivity activity;

  OfferClickListener(UnblockDialogActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    UnblockDialogActivity.startOfferActivity(activity, (Offer) v.getTag());
  }
}
