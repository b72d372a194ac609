package com.brirevio.globe.de;

import app.loader.CancelButtonListener;

/**
 * Cancel of the unblock dialog: shows the confirmation, as Back does.
 */
final class CancelClickListener extends CancelButtonListener {
  CancelClickListener(UnblockDialogActivity activity, int uid, String pkg, String name) {
    super(activity, pkg, name);
  }
}
