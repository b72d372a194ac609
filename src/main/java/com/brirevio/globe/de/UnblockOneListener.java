package com.brirevio.globe.de;

import app.loader.BasicService;
import app.loader.UnblockClickListener;

/**
 * Unblocks this fundamental service in its model and the VPN service rules, then closes.
 */
final class UnblockOneListener extends UnblockClickListener {
  UnblockOneListener(UnblockDialogActivity activity, BasicService service, int uid) {
    super(activity, service.getAnalyticsId(), service.getId());
  }
}
