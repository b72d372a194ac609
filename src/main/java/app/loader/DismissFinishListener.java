/*
 * Finishes the given DummyActivity when the dialog it listens to is dismissed, so the host
 * activity closes together with its dialog.
 */
package app.loader;

import android.content.DialogInterface;

import com.brirevio.dataeyesdk.DummyActivity;

public final class DismissFinishListener implements DialogInterface.OnDismissListener {

	private DummyActivity activity = null;

	public DismissFinishListener(DummyActivity activity) {
		this.activity = activity;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.finish();
	}

}
