/*
 * Builds the purchase confirmation from a format string filled with the offer name and the price.
 * The flags only choose what is logged and where confirm goes: for an upgrade it opens
 * UpsellSmsConfirmDialog and never calls callback.onConfirm.
 */
package app.loader;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirevio.globe.de.R;

/**
 * Asks to confirm the purchase of an offer at the given price. Confirm goes to the callback, or
 * for an upgrade to the SMS upgrade dialog; cancel goes to the callback.
 */
final class ConfirmDialog extends AlertDialog {

    ConfirmDialog(final OfferDetailActivity activity, final Offer offer, String name, String price,
                  boolean logUpsell, final boolean logConsent, final boolean upgrade, final StateCallback callback) {
        super(activity);
        // Logged when the dialog is built, before the user answers.
        if (logUpsell) Analytics.track(Analytics.CATEGORY_PURCHASE, "Upsell", offer.getId());
        setTitle(R.string.purchase_confirm_title);
        setMessage(String.format(activity.getString(R.string.purchase_confirm_message_not_free_offer), name, price));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.purchase_confirm_ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Consent is logged on confirm before either branch, for an upgrade as well.
                if (logConsent) Analytics.track(Analytics.CATEGORY_PURCHASE, "Consent", offer.getId());
                if (upgrade) new UpsellSmsConfirmDialog(activity, offer).show();
                else callback.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel always reaches the callback, for an upgrade or not.
                callback.onCancel();
            }
        });
    }
}
