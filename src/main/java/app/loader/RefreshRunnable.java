/*
 * Turns on the host activity's refresh indicator; if refreshLayout is null, the runnable does
 * nothing.
 */
package app.loader;

final class RefreshRunnable implements Runnable
{
    private RefreshHolder host;
    
    RefreshRunnable(RefreshHolder host)
    {
      this.host = host;
    }
    
    public final void run()
    {
      if (this.host.activity.refreshLayout != null) {
        this.host.activity.refreshLayout.setRefreshing(true);
      }
    }
}
