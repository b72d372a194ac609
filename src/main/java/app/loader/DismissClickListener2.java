/*
 * Click handler that dismisses the dialog and then, if a callback was supplied, reports completion
 * to it with code 1 and no data.
 */
package app.loader;

import android.view.View;

import com.brirevio.dataeyesdk.DataEyeAPI.CompletionCallback;

public final class DismissClickListener2 implements View.OnClickListener {

	private BlockDialog dialog = null;
	private final CompletionCallback callback;

	public DismissClickListener2(BlockDialog dialog, CompletionCallback callback) {
		this.dialog = dialog;
		this.callback = callback;
	}

	@Override
	public void onClick(View view) {
		dialog.dismiss();
		if (callback != null) {
			callback.onComplete(1, null);
		}
	}

}
