package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Buys an offer ("offer" extra, with an optional second offer "offer2" listed beside it) through
 * OfferPurchaseDialog and shows the outcome.
 */
public final class SettingsActivity extends Activity {
    private TextView result = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = new TextView(this);
        setContentView(result);
        AccountManager account = (AccountManager) ServiceLocator.getInstance(this).getService(5);
        Offer offer = account.store.getOffer(getIntent().getStringExtra("offer"));
        if (offer == null) {
            finish();
            return;
        }
        Offer offer2 = account.store.getOffer(getIntent().getStringExtra("offer2"));
        new OfferPurchaseDialog(this, offer, offer2, new OfferPurchaseDialog.OfferRef(this)).show();
    }

    final void showResult(int text) {
        result.setText(text);
    }
}
