/*
 * Closes the hidden QR offer screen from the cancel control passed to the action bar setup,
 * returning RESULT_CANCELED to the caller.
 */
package app.loader;

import android.app.Activity;
import android.view.View;

final class CancelClickListener2 implements View.OnClickListener {
    private HiddenQrOfferActivity activity = null;

    CancelClickListener2(final HiddenQrOfferActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View source) {
        // The result has to be set before finish so the caller receives it.
        this.activity.setResult(Activity.RESULT_CANCELED);
        this.activity.finish();
    }
}
