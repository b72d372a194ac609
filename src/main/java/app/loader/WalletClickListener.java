/*
 * Keeps the fragment and starts the reward screen from it.
 */
package app.loader;

import android.content.Intent;
import android.view.View;

/**
 * Click on the wallet section: opens the reward screen with the coin balance and the code redeem.
 */
final class WalletClickListener implements View.OnClickListener {
    private final LifestyleFragment fragment;

    WalletClickListener(LifestyleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // getActivity must not be null, so the fragment must be attached.
        fragment.startActivity(new Intent(fragment.getActivity(), RewardEggActivity.class));
    }
}
