/*
 * Adds the two fragments. When the intent names an offer that the account store knows, it opens
 * the purchase dialog at once. showResult shows a string resource as a long toast.
 */
package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.brirevio.globe.de.R;

/**
 * The settings screen: SettingsFragment above DebugSettingsFragment. With an "offer" extra (and
 * an optional second offer "offer2" listed beside it) it buys that offer through
 * OfferPurchaseDialog and tells the outcome.
 */
public final class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Only on the first creation: after a restore the fragment manager re-adds them itself,
        // and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.settingsFragment, new SettingsFragment())
                    .add(R.id.debugSettingsFragment, new DebugSettingsFragment()).commit();
        }
        AccountManager account = (AccountManager) ServiceLocator.getInstance(this).getService(5);
        Offer offer = account.store.getOffer(getIntent().getStringExtra("offer"));
        // When the store has no such offer, no dialog opens and only the settings show.
        if (offer != null) {
            Offer offer2 = account.store.getOffer(getIntent().getStringExtra("offer2"));
            // Runs on every onCreate, so a recreation with the same intent shows the dialog again.
            new OfferPurchaseDialog(this, offer, offer2, new OfferPurchaseDialog.OfferRef(this)).show();
        }
    }

    final void showResult(int text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
