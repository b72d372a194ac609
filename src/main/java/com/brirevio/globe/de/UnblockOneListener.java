package com.brirevio.globe.de;

import android.view.View;

import app.loader.BasicService;

/**
 * Unblocks this fundamental service in its model and the VPN service rules, then closes.
 */
final class UnblockOneListener implements View.OnClickListener {
  private final UnblockDialogActivity activity;
  private final BasicService service;

  UnblockOneListener(UnblockDialogActivity activity, BasicService service, int uid) {
    this.activity = activity;
    this.service = service;
  }

  @Override
  public void onClick(View v) {
    service.unblock();
    UnblockDialogActivity.getVpnManager(activity).serviceRules.update(service.getId());
    activity.finish();
  }
}
