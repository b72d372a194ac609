/*
 * Shows the coin balance from the last synced account data and sends a redeem request when the
 * button is clicked. send uses the loading flag so that at most one request is out. The request
 * runs on a RewardActivity thread. Its answer comes back through runOnUiThread, and showResult
 * builds the dialog from it.
 */
package app.loader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirevio.globe.de.R;

import org.json.JSONObject;

/**
 * The reward screen (the wallet page): the synced coin balance and a reward code to redeem. Its
 * part RewardActivity asks the server; the answer comes back through RewardResultTask to
 * showResult, which shows a RewardResultDialog. LuckActivity is the same screen with the spin
 * instead of the code.
 */
public class RewardEggActivity extends Activity {
    /** RewardResultTask reaches this screen as request.screen.hostActivity. */
    final RewardEggActivity hostActivity = this;
    /** True while a request is out; cleared by RewardResultTask after the result is shown. */
    boolean loading = false;
    /**
     * A field rather than a constant in onCreate, so a subclass can assign another layout in its
     * own field initializer, which runs before onCreate.
     */
    int layout = R.layout.reward_egg_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        TextView balance = (TextView) findViewById(R.id.tvCoinsBalance);
        // Read once when the screen is created, from service 5, the AccountManager. optLong gives
        // 0 when "coins" is missing.
        if (balance != null) balance.setText(getString(R.string.reward_balance,
                ((AccountManager) ServiceLocator.getInstance(this).getService(5)).store.getData().optLong("coins")));
        View redeem = findViewById(R.id.btnRedeem);
        if (redeem != null) redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed; an empty code is still sent.
                String code = ((EditText) findViewById(R.id.etRewardCode)).getText().toString().trim();
                try {
                    // The catch only takes the JSONException that put declares; send itself
                    // returns at once.
                    send("/reward/redeem", new JSONObject().put("code", code));
                } catch (Exception ignore) {
                }
            }
        });
    }

    /** Sends one reward request unless one is out already. */
    final void send(String path, JSONObject body) {
        // A second tap while a request is out is dropped, not queued.
        if (loading) return;
        loading = true;
        // A new thread for each request keeps the blocking network call off the UI thread.
        new Thread(new RewardActivity(this, path, body)).start();
    }

    /** The coin icon goes with a reward, the check mark with any other success. */
    final void showResult(String message, boolean success, boolean rewarded) {
        // The icon name is passed only when rewarded, null otherwise; success is passed on to the
        // dialog unchanged.
        new RewardResultDialog(this, message, rewarded ? "rcn" : null, success).show();
    }
}
