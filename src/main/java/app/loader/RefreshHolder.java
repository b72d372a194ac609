package app.loader;

import com.brirevio.globe.de.MainActivity;

/**
 * Refresh of the offers page: runs a sync while the home screen's refreshLayout shows its
 * spinner, then redraws the offers list.
 */
public final class RefreshHolder implements RefreshLayout.OnRefreshListener {
    final MainActivity refresher;

    public RefreshHolder(MainActivity refresher) {
        this.refresher = refresher;
    }

    @Override
    public void onRefresh() {
        refresher.runOnUiThread(new RefreshRunnable(this));
        new Thread() {
            @Override
            public void run() {
                try {
                    SyncManager.refresh().get();
                } catch (Exception e) {
                    // the list keeps the last synced data
                }
                refresher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresher.refreshLayout.setRefreshing(false);
                        refresher.adapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }
}
