/*
 * Dispatches on the broadcast action. Screen-on and screen-off first set the shared screenOn flag,
 * then call ScreenStateHandler when it is enabled, a reflectively loaded component when its static
 * flag is set, and SyncManager when it is started. Shutdown only sends two EventReporter reports.
 * The inner catch swallows exceptions, including causes unwrapped from reflective calls, so one
 * failing step skips the rest of that event's work; only non-Exception throwables escape.
 */
package app.loader;

import android.content.Context;

/**
 * Runs on a worker thread and handles the action it was given. It updates
 * ScreenStateReceiver.screenOn, then notifies the handler, sync and reporting code.
 */
final class ScreenEventTask implements Runnable {
    private ScreenStateReceiver receiver = null;
    private final String action;
    private final Context appContext;

    ScreenEventTask(ScreenStateReceiver receiver, String action, Context appContext) {
        this.receiver = receiver;
        this.action = action;
        this.appContext = appContext;
    }

    public final void run() {
        try {
            try {
                // Actions other than these three fall through and do nothing.
                if (action.equals("android.intent.action.SCREEN_ON")) {
                    // Set before any handler runs, so once isScreenOn has been initialized it
                    // already reports the new state to code reached from here.
                    ScreenStateReceiver.screenOn = true;
                    if (ScreenStateHandler.isEnabled()) {
                        ScreenStateHandler.onScreenOn(appContext);
                    }

                    if (ClassLoaderAccess.loadClass("o.\u0262").getField("\u02ca").getBoolean(null)) {
                        Object instance;
                        try {
                            // InvocationTargetException wraps what the invoked method threw;
                            // rethrowing getCause surfaces that original exception, and the inner
                            // catch swallows it if it is an Exception.
                            instance = ClassLoaderAccess.loadClass("o.\u0262").getMethod("\u02ca", Context.class).invoke(null, appContext);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }

                        try {
                            ClassLoaderAccess.loadClass("o.\u0262").getMethod("\u02c8").invoke(instance);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                    }

                    if (SyncManager.isStarted()) {
                        // Screen on passes false to refreshState and also calls refresh; screen
                        // off passes true and skips refresh.
                        SyncManager.refreshState(false);
                        SyncManager.refresh();
                    }
                } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                    ScreenStateReceiver.screenOn = false;
                    if (ScreenStateHandler.isEnabled()) {
                        ScreenStateHandler.onScreenOff(appContext);
                    }

                    try {
                        // Guarded on its own so that a reporting failure doesn't stop the steps
                        // after it.
                        EventReporter.getInstance(appContext).report(false);
                    } catch (Exception e) {
                    }

                    if (ClassLoaderAccess.loadClass("o.\u0262").getField("\u02ca").getBoolean(null)) {
                        Object instance;
                        try {
                            instance = ClassLoaderAccess.loadClass("o.\u0262").getMethod("\u02ca", Context.class).invoke(null, appContext);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }

                        try {
                            ClassLoaderAccess.loadClass("o.\u0262").getMethod("\u1427").invoke(instance);
                        } catch (Throwable e) {
                            throw e.getCause();
                        }
                    }

                    if (NotificationRegistry.initialized) {
                        NotificationRegistry.getInstance(appContext).syncIfNeeded();
                    }

                    if (SyncManager.isStarted()) {
                        SyncManager.refreshState(true);
                    }

                    try {
                        // Unlike the other reflective calls, this one runs on every screen off,
                        // with no flag check.
                        ClassLoaderAccess.loadClass("o.\u0505").getMethod("\u02cb", Context.class).invoke(null, appContext);
                    } catch (Throwable e) {
                        throw e.getCause();
                    }
                } else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
                    // The two reports are not guarded separately, so if the first throws,
                    // report(true) is skipped.
                    EventReporter.getInstance(appContext).report(57);
                    EventReporter.getInstance(appContext).report(true);
                }
            } catch (Exception e) {
                // failures while handling the event are ignored
            }
        } catch (Throwable e) {
            // Only throwables that are not Exceptions reach here, because the inner catch takes
            // every Exception.
            throw ScreenEventTask.<RuntimeException>sneakyThrow(e);
        }
    }

    // Rethrows a throwable that escaped a reflective call without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is; the
        // RuntimeException return type lets the caller write throw.
        throw (T) thrown;
    }
}
