/*
 * Assigns the inherited layout before the superclass onCreate runs, then wires the spin button to
 * send an empty JSON request to "/reward/spin" through the inherited send.
 */
package app.loader;

import android.os.Bundle;
import android.view.View;

import com.brirevio.globe.de.R;

import org.json.JSONObject;

/**
 * The luck screen: a spin asks the server for a reward, shown like a redeemed code.
 */
public final class LuckActivity extends RewardEggActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layout = R.layout.luck_activity;
        super.onCreate(savedInstanceState);
        findViewById(R.id.btnSpin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send("/reward/spin", new JSONObject());
            }
        });
    }
}
