package com.brirevio.globe.de;

import android.view.View;

/**
 * Cancel of the unblock dialog: shows the confirmation, as Back does.
 */
final class CancelClickListener implements View.OnClickListener {
  private final UnblockDialogActivity activity;
  private final String pkg;
  private final String name;

  CancelClickListener(UnblockDialogActivity activity, int uid, String pkg, String name) {
    this.activity = activity;
    this.pkg = pkg;
    this.name = name;
  }

  @Override
  public void onClick(View v) {
    UnblockDialogActivity.showConfirmationFor(activity, pkg, name);
  }
}
