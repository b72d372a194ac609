/*
 * Runs on the thread that RewardEggActivity.send starts and makes one blocking post. Whatever
 * happens, it then posts a RewardResultTask back to the screen on the UI thread, so the screen's
 * loading flag is always cleared.
 */
package app.loader;

import org.json.JSONObject;

/**
 * One reward request of the reward screen (a redeem or a spin): posts it to the server off the
 * UI thread and hands the answer to RewardResultTask on the UI thread. Result code 1 is an
 * answer (an answer with no keys is an empty body: no reward), 0 a failed request.
 */
final class RewardActivity implements Runnable {
    final RewardEggActivity screen;
    private final String path;
    private final JSONObject body;

    RewardActivity(RewardEggActivity screen, String path, JSONObject body) {
        this.screen = screen;
        this.path = path;
        this.body = body;
    }

    @Override
    public final void run() {
        int resultCode = 0;
        String answer = null;
        try {
            JSONObject json = SyncManager.post(path, body);
            // Set right after the post returns, so an exception thrown later still reports an
            // answered request.
            resultCode = 1;
            // A new sync brings the balance that the reward changed.
            SyncManager.refresh();
            if (json != null && json.length() > 0) answer = json.toString();
        } catch (Exception ignore) {
        }
        // Reached on every path, including a thrown exception, so the screen is never left
        // waiting.
        screen.runOnUiThread(new RewardResultTask(this, resultCode, answer));
    }
}
