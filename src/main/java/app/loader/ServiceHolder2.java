/*
 * Keeps the given loading activity in a private field and has no other members.
 */
package app.loader;

public final class ServiceHolder2
{
    private LoadingActivity activity;

    ServiceHolder2(LoadingActivity loadingActivity)
    {
        activity = loadingActivity;
    }
}
