/*
 * Shows the progress dialog through ShowProgressRunnable, starts LoadingDialogTimer, and runs
 * SyncManager.refresh on a background thread that waits for its result before posting
 * ServiceRunnable to the UI thread. onDestroy clears isRunning so the package-private flag tells
 * other classes the screen is gone. finishUpdate dismisses the dialog at most once and finishes.
 */
package app.loader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Wait screen while the offers are updated after a carrier change: shows the progress dialog once,
 * refreshes the account data and closes when that is done. LoadingDialogTimer dismisses the dialog
 * if the screen stops running first or the update takes two minutes.
 */
public class LoadingActivity extends Activity {
    ProgressDialog progressDialog;
    boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        runOnUiThread(new ShowProgressRunnable(this, this));
        new LoadingDialogTimer(this).start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // get() blocks this worker thread, never the UI thread, until the refresh
                    // completes or fails.
                    SyncManager.refresh().get();
                } catch (Exception e) {
                    // A failed update also ends the wait; the offers stay as they were.
                }
                runOnUiThread(new ServiceRunnable(LoadingActivity.this));
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        isRunning = false;
        super.onDestroy();
    }

    /** The update is done: dismisses the dialog and closes. */
    static void finishUpdate(LoadingActivity activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            // Nulling the field makes a second call skip the dismiss.
            activity.progressDialog = null;
        }
        activity.finish();
    }
}
