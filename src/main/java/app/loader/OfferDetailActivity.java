/*
 * Loads the offer named by the intent, counts how often the user already bought it, and shows its
 * name, data, duration and price. The buy button starts a BackgroundCheckThread for the off-thread
 * steps checkOffer and runOffer, which re-read the offer and post the confirmation dialog.
 * Confirming through callback shows progress, runs PurchaseActivity.buy on a worker thread, then
 * hides the progress and shows the answer on the UI thread. progressDialog is the state these
 * steps share, and dismissProgress clears it.
 */
package app.loader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirevio.globe.de.R;

/**
 * An offer's detail ("offer" extra) with its buy button. Buying checks the offer, asks for confirmation and sends the purchase; a user who has
 * bought the offer before is offered the SMS upgrade instead. RESULT_OK after a purchase.
 */
public final class OfferDetailActivity extends Activity {
    /** How many purchases of this offer the user has; the SMS upgrade is offered below 2. */
    int level = 0;
    /**
     * Set while a progress dialog is up. dismissProgress dismisses it and resets it to null, so a
     * second call does nothing.
     */
    ProgressDialog progressDialog = null;
    /**
     * Resolved in onCreate from the "offer" extra. When it is null the activity finishes before
     * any other use.
     */
    Offer offer = null;

    /** Confirmation of the purchase dialog: confirm sends the purchase. */
    final StateCallback callback = new StateCallback() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onConfirm() {
            // Shows the progress at once, before the blocking purchase starts on its own thread.
            new ShowProgressRunnable2(OfferDetailActivity.this).run();
            new Thread() {
                @Override
                public void run() {
                    // Blocks until the server answers and, for a paid purchase, until the
                    // following sync ends. No subscription is requested.
                    final int result = PurchaseActivity.buy(offer, false);
                    // Views may only be touched on the UI thread, so hiding the progress and
                    // showing the answer are posted back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress(OfferDetailActivity.this);
                            showResult(result);
                        }
                    });
                }
            }.start();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager account = (AccountManager) ServiceLocator.getInstance(this).getService(5);
        // Null when the extra is missing or the store has no offer with that id. The screen then
        // closes without content.
        offer = account.store.getOffer(getIntent().getStringExtra("offer"));
        if (offer == null) {
            finish();
            return;
        }
        // Every purchase record of this offer counts, expired or not, so two earlier purchases
        // make level 2.
        for (Purchase purchase : account.store.getPurchases().values()) {
            if (offer.getId().equals(purchase.getOfferId())) level++;
        }
        setContentView(R.layout.activity_offer_detail);
        ((TextView) findViewById(R.id.detailName)).setText(offer.getName());
        ((TextView) findViewById(R.id.detailText)).setText(PriceFormatter.formatAmount(this, offer.getDataSize()) + " / "
                + PriceFormatter.formatDuration(this, offer.getDuration()) + " / "
                + (offer.isFree() ? getString(R.string.offer_free) : PriceFormatter.formatAmount(this, offer.getPrice())));
        findViewById(R.id.detailBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new BackgroundCheckThread(OfferDetailActivity.this, offer).start();
            }
        });
    }

    /** Shows the outcome of a purchase; a paid one makes the result RESULT_OK. */
    final void showResult(int text) {
        TextView result = (TextView) findViewById(R.id.detailResult);
        result.setText(text);
        result.setVisibility(View.VISIBLE);
        // Only the purchase_done text sets a result. Otherwise the caller gets the default
        // RESULT_CANCELED.
        if (text == R.string.purchase_done) setResult(RESULT_OK);
    }

    /** Runs on the check thread: shows the progress and checks that the offer can still be bought. */
    static boolean checkOffer(final OfferDetailActivity activity, Offer offer) {
        activity.runOnUiThread(new ShowProgressRunnable2(activity));
        AccountManager account = (AccountManager) ServiceLocator.getInstance(null).getService(5);
        // Re-reads the offer by id from the store instead of using the copy loaded in onCreate, so
        // an offer withdrawn since then is caught.
        Offer current = account.store.getOffer(offer.getId());
        // On success the progress stays up for the next step; only the failure path dismisses it.
        if (current != null && current.isAvailable()) return true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress(activity);
                activity.showResult(R.string.detail_not_available);
            }
        });
        return false;
    }

    /** Runs on the check thread: asks for confirmation. */
    static void runOffer(OfferDetailActivity activity, Offer offer) {
        // Any earlier purchase, even one, makes the dialog the upgrade variant. The same flag goes
        // into both the third and the last boolean argument.
        boolean upgrade = activity.level > 0;
        activity.runOnUiThread(new ShowConfirmDialogRunnable(activity, offer, offer.getName(),
                offer.isFree() ? activity.getString(R.string.offer_free) : PriceFormatter.format(activity, offer.getPrice()),
                upgrade, false, upgrade));
    }

    /**
     * Touches a dialog, so it must run on the UI thread.
     */
    static void dismissProgress(OfferDetailActivity activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }
}
