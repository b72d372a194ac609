package com.brirevio.globe.de;

import android.view.View;

import app.loader.BasicService;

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
    for (BasicService service : UnblockDialogActivity.getAppRegistry(activity).store.getServices()) {
      if (service.isBlocked()) {
        service.unblock();
        UnblockDialogActivity.getVpnManager(activity).serviceRules.update(service.getId());
      }
    }
    activity.finish();
  }
}
