/*
 * Shows the carrier-change update progress dialog on the given activity and stores it in the
 * LoadingActivity, keeping at most one at a time.
 */
package app.loader;

import android.app.Activity;
import android.app.ProgressDialog;

import com.brirevio.globe.de.R;

final class ShowProgressRunnable implements Runnable {

	private LoadingActivity controller;
	private final Activity activity;

	ShowProgressRunnable(LoadingActivity controller, Activity activity) {
		this.controller = controller;
		this.activity = activity;
	}

	@Override
	public void run() {
		// The null check keeps repeated runs from stacking dialogs; if show throws, the field
		// stays null so a later run can try again.
		if (controller.progressDialog == null) {
			try {
				controller.progressDialog = ProgressDialog.show(activity, "",
						activity.getString(R.string.offer_updating_upon_carrier_change_msg));
			} catch (Exception ex) {}
		}
	}


}
