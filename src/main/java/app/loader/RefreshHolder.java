/*
 * Handles a pull-to-refresh on the home screen. It posts RefreshRunnable to the UI thread and
 * waits for a full sync on a worker thread. Then it stops the spinner and redraws the offers
 * adapter on the UI thread.
 */
package app.loader;

import com.brirevio.globe.de.MainActivity;

/**
 * Refresh of the offers page: runs a sync while the home screen's refreshLayout shows its
 * spinner, then redraws the offers list.
 */
public final class RefreshHolder implements RefreshLayout.OnRefreshListener {
    final MainActivity activity;

    public RefreshHolder(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        activity.runOnUiThread(new RefreshRunnable(this));
        new Thread() {
            @Override
            public void run() {
                try {
                    // Blocks this worker until the sync ends. A failure is swallowed, and the
                    // spinner still stops afterwards.
                    SyncManager.refresh().get();
                } catch (Exception e) {
                    // the list keeps the last synced data
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.refreshLayout.setRefreshing(false);
                        activity.adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }
}
