/*
 * Built for one result, with the outcome fixed when it is created. A failed send only closes the
 * dialog and leaves the detail screen open for another try.
 */
package app.loader;

import android.app.Activity;
import android.view.View;

/**
 * Button under the SMS send result: closes the dialog; after a sent SMS the detail screen closes
 * too with RESULT_OK, so the list is redrawn.
 */
final class SentResultClickListener implements View.OnClickListener {
    private final UpsellSmsConfirmDialog dialog;
    private final boolean success;
    private final OfferDetailActivity activity;

    SentResultClickListener(UpsellSmsConfirmDialog dialog, boolean success, OfferDetailActivity activity) {
        this.dialog = dialog;
        this.success = success;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        if (success) {
            // The result is set before finish so that the caller sees RESULT_OK.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }
}
