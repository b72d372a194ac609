package com.brirevio.globe.de;

import android.view.View;

/**
 * Unblocks every blocked service in its model and the VPN service rules, then closes.
 */
final class UnblockAllListener implements View.OnClickListener {
  private final UnblockDialogActivity activity;

  UnblockAllListener(UnblockDialogActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    app.loader.UnblockAllListener.unblockAll(activity);
    activity.finish();
  }
}
