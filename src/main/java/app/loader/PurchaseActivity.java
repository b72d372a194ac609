/*
 * Shows one purchase, looked up by its id, with its offer's name and a status line of plan and
 * time left, reusing the offer detail layout. The buy-again button shows only with the upsell
 * extra. When tapped it disables itself, runs buy on a worker thread and posts the answer text to
 * the UI thread. buy is static and blocking, and OfferDetailActivity sends its purchases through
 * it too.
 */
package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brirevio.globe.de.R;

import org.json.JSONObject;

/**
 * One of the user's purchases ("purchase" extra: its id). With "upsell" it offers to buy the
 * offer again. buy is the purchase request that every buying screen sends.
 */
public final class PurchaseActivity extends Activity {
    private Offer offer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountManager account = (AccountManager) ServiceLocator.getInstance(this).getService(5);
        Purchase purchase = account.store.getPurchases().get(getIntent().getStringExtra("purchase"));
        // Either lookup can fail: an unknown purchase id or an unknown offer id leaves offer null,
        // and the screen finishes.
        if (purchase != null) offer = account.store.getOffer(purchase.getOfferId());
        if (offer == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_offer_detail);
        ((TextView) findViewById(R.id.detailName)).setText(offer.getName());
        ((TextView) findViewById(R.id.detailText)).setText(PriceFormatter.formatPurchase(this, purchase.getPlanName(),
                System.currentTimeMillis() / 1000L, purchase.hasValidity() ? purchase.getValidity() : 0L, purchase.isRenewable()));
        TextView buy = (TextView) findViewById(R.id.detailBuy);
        buy.setText(R.string.purchase_buy_again);
        buy.setVisibility(getIntent().getBooleanExtra("upsell", false) ? View.VISIBLE : View.GONE);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Never enabled again here, so one screen sends at most one purchase.
                v.setEnabled(false);
                new Thread() {
                    @Override
                    public void run() {
                        final int result = buy(offer, false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView text = (TextView) findViewById(R.id.detailResult);
                                text.setText(result);
                                text.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Sends the purchase of an offer to the server (blocking) and returns the text of its answer:
     * paid, not paid, not for sale, or not sent. A paid purchase is fetched by a sync.
     */
    static int buy(Offer offer, boolean subscribe) {
        try {
            JSONObject answer = SyncManager.post("/purchase",
                    new JSONObject().put("offer", offer.getId()).put("subscribe", subscribe));
            String status = answer.optString("status");
            if ("paid".equals(status)) {
                // Waits for the sync so the new purchase is in the store before the caller
                // redraws. If the sync throws, the catch turns even a paid answer into
                // purchase_failed.
                SyncManager.refresh().get();
                return R.string.purchase_done;
            }
            // unavailable and unknown share one text. Any other status except unpaid, an empty one
            // included, gives purchase_failed.
            if ("unavailable".equals(status) || "unknown".equals(status)) return R.string.purchase_unavailable;
            return "unpaid".equals(status) ? R.string.purchase_unpaid : R.string.purchase_failed;
        } catch (Exception e) {
            return R.string.purchase_failed;
        }
    }
}
