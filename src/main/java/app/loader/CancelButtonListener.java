/*
 * Sends the Cancel button of the fundamental-service layout to
 * UnblockDialogActivity.showConfirmationFor with the package and name it was built with, the same
 * confirmation Back shows.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.UnblockDialogActivity;

/**
 * Cancel of the fundamental-service layout: shows the confirmation, as Back does.
 */
public class CancelButtonListener implements View.OnClickListener {
    private final UnblockDialogActivity activity;
    private final String pkg;
    private final String name;

    public CancelButtonListener(UnblockDialogActivity activity, String pkg, String name) {
        this.activity = activity;
        this.pkg = pkg;
        this.name = name;
    }

    @Override
    public final void onClick(View v) {
        UnblockDialogActivity.showConfirmationFor(activity, pkg, name);
    }
}
