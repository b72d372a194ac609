/*
 * Shows an offer's remaining rollover time on its row button, updated once a second. When the
 * countdown ends it clears the button's tag and redraws the whole list, so that row is bound
 * again.
 */
package app.loader;

import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.widget.Button;

/**
 * Counts down an offer's rollover on its row button; when it ends the list is redrawn, so the
 * button shows the offer's price again.
 */
final class OfferCountdownTimer extends CountDownTimer {
    private final OfferListAdapter adapter;
    private final Button button;

    OfferCountdownTimer(OfferListAdapter adapter, long millis, Button button, Offer offer) {
        super(millis, 1000L);
        this.adapter = adapter;
        this.button = button;
    }

    @Override
    public final void onTick(long millisLeft) {
        // The text is in whole seconds, for example 3725000 ms becomes 3725 s and shows as
        // 1:02:05.
        button.setText(DateUtils.formatElapsedTime(millisLeft / 1000L));
    }

    @Override
    public final void onFinish() {
        button.setTag(null);
        adapter.notifyDataSetChanged();
    }
}
