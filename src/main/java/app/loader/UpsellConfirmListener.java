/*
 * onClick checks the number and the code and registers a one-shot receiver for the sent broadcast.
 * It then has SmsManager send with a PendingIntent that fires that broadcast. Either the receiver
 * or the failure path shows the outcome through showSentResult.
 */
package app.loader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.view.View;

import com.brirevio.dataeyesdk.VpnManager;

/**
 * OK of the SMS upgrade dialog: sends the offer's code by SMS to the account's upgrade number
 * (setting "v.upsell_number") and shows whether the SMS was sent.
 */
final class UpsellConfirmListener implements View.OnClickListener {
    /**
     * The intent for this action is limited to this package, and the receiver is not exported.
     */
    static final String ACTION_SENT = "app.loader.action.UPSELL_SMS_SENT";

    private final UpsellSmsConfirmDialog dialog;
    private final Offer offer;
    private final OfferDetailActivity activity;

    UpsellConfirmListener(UpsellSmsConfirmDialog dialog, Offer offer, OfferDetailActivity activity) {
        this.dialog = dialog;
        this.offer = offer;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String number = VpnManager.getSetting("v.upsell_number");
        // A missing number or code reports failure at once, without sending.
        if (number == null || offer.code == null) {
            UpsellSmsConfirmDialog.showSentResult(dialog, activity, false);
            return;
        }
        BroadcastReceiver sent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // It unregisters itself on the first result, so it reports at most once.
                activity.unregisterReceiver(this);
                // Only RESULT_OK counts as sent; every other result code shows failure.
                UpsellSmsConfirmDialog.showSentResult(dialog, activity, getResultCode() == Activity.RESULT_OK);
            }
        };
        // Registered before sending, so the result broadcast cannot arrive first.
        activity.registerReceiver(sent, new IntentFilter(ACTION_SENT), Context.RECEIVER_NOT_EXPORTED);
        try {
            PendingIntent sentIntent = PendingIntent.getBroadcast(activity, 0,
                    new Intent(ACTION_SENT).setPackage(activity.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            SmsManager.getDefault().sendTextMessage(number, null, offer.code, sentIntent, null);
        } catch (Exception e) {
            // When the send throws, no broadcast will come, so the receiver is removed here and
            // failure is shown.
            activity.unregisterReceiver(sent);
            UpsellSmsConfirmDialog.showSentResult(dialog, activity, false);
        }
    }
}
