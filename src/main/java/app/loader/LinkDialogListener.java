/*
 * Always dismisses the dialog first, then finishes the reward screen when closeAlways or success
 * is set; otherwise the screen stays open.
 */
package app.loader;

import android.view.View;

/**
 * Close button of the reward result dialog: dismisses the dialog, and closes the screen too
 * after a success (or always, when asked to).
 */
final class LinkDialogListener implements View.OnClickListener {
    private final RewardResultDialog dialog;
    private final boolean closeAlways;
    private final RewardEggActivity activity;
    private final boolean success;

    LinkDialogListener(RewardResultDialog dialog, boolean closeAlways, RewardEggActivity activity, boolean success) {
        this.dialog = dialog;
        this.closeAlways = closeAlways;
        this.activity = activity;
        this.success = success;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismiss();
        // Example: success false with closeAlways true still closes the screen; both false only
        // dismisses the dialog.
        if (closeAlways || success) {
            activity.finish();
        }
    }
}
