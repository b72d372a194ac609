/*
 * A Runnable that keeps one fragment and rebuilds its expanded sections when run. It checks the
 * view at run time, not when it is created.
 */
package app.loader;

/**
 * Rebuilds the lifestyle section banners on the UI thread after a reload, unless the fragment
 * has no view (detached or not created yet).
 */
final class RefreshSectionsRunnable implements Runnable {
    private final LifestyleFragment fragment;

    RefreshSectionsRunnable(LifestyleFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // The view can go away between posting and running. The check skips the rebuild in that
        // case.
        if (fragment.getView() != null) {
            fragment.populateExpandedSections();
        }
    }
}
