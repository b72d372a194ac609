/*
 * Click listener for the OK button of the unblock confirmation screen. A click finishes that
 * activity, which closes the dialog.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.UnblockDialogActivity;

/**
 * OK of the confirmation: closes the dialog activity.
 */
public final class OkListener implements View.OnClickListener {
    private final UnblockDialogActivity activity;

    public OkListener(UnblockDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
