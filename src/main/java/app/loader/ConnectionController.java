/*
 * update starts a thread that posts an empty JSON object to /count through SyncManager.post. It
 * passes the reply's text with code 1, or the exception message with code 0, to a
 * CompletionCallbackPoster bound to the main looper.
 */
package app.loader;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Asks the server for the connected count off the main thread; CompletionCallbackPoster and
 * CountUpdater show it in countView. Code 1 is an answer, 0 a failure.
 */
final class ConnectionController {
    final TextView countView;
    private final CompletionCallbackPoster callback;

    ConnectionController(TextView countView) {
        this.countView = countView;
        // Bound to the main looper so that a result from the worker thread can reach countView,
        // which is a view.
        this.callback = new CompletionCallbackPoster(this, new Handler(Looper.getMainLooper()));
    }

    void update() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onComplete(1, SyncManager.post("/count", new JSONObject()).toString());
                } catch (Exception e) {
                    // Every exception becomes code 0, and its message may be null.
                    callback.onComplete(0, e.getMessage());
                }
            }
        }).start();
    }
}
