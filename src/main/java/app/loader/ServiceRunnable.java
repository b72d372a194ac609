package app.loader;

/**
 * Runnable that calls LoadingActivity.finishUpdate for the given activity.
 */
final class ServiceRunnable
    implements Runnable
{
    private LoadingActivity owner;

    ServiceRunnable(LoadingActivity loadingActivity)
    {
        owner = loadingActivity;
    }

    public final void run()
    {
        LoadingActivity.finishUpdate(owner);
    }
}
