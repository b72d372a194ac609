/*
 * Reports removed packages to a callback, in the same shape as the install observable. Live
 * PACKAGE_REMOVED broadcasts go from the receiver through EventDispatcher to onBroadcast, which
 * emits events for packages the EventStore knows and marks them removed. collectUninstalledApps
 * finds stored packages missing from the device list, marks them removed so each is reported once,
 * and builds the events. start runs that comparison at most once a day, gated by
 * UNINSTALLED_TIMESTAMP, and fetch runs it on demand. The callback field is the started flag, set
 * by start and cleared by stop.
 */
package com.brirevio.contextualplatform.eventlisteners.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import o.PackageUtils;
import o.EventStore;
import o.EventObservable;
import o.EventCallback;
import o.EventDispatcher;
import o.DeliveryMode;
import o.AppUninstalledEvent;
import o.Logger;

/**
 * Event source for uninstalled applications.
 * <p/>
 * Listens for "android.intent.action.PACKAGE_REMOVED" broadcasts, either by enabling the manifest-declared
 * AppUninstalledReceiver or by registering one at runtime. When started, and at most once a day, the stored
 * packages are compared with the current ones to report uninstallations that were missed.
 * <p/>
 * Event will include the uninstalled package names
 */

public final class AppUninstalledEventObservable extends EventObservable<AppUninstalledEvent>
        implements EventDispatcher.Listener {

    /**
     * Public and static so the manifest can declare it and start can toggle it as a component, or
     * register an instance at runtime.
     */
    public static class AppUninstalledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This key is the one the constructor registers under, which routes the intent to
            // onBroadcast.
            EventDispatcher.dispatch(intent, "DEVICE/APPS/UNINSTALLED");
        }
    }

    private final Context context;
    private final EventDispatcher dispatcher;

    private final EventStore store;
    /**
     * Non-null only while started; every delivery path checks it first.
     */
    private EventCallback<AppUninstalledEvent> callback;

    /**
     * Only the runtime branch of start sets this, and stop unregisters and clears it.
     */
    private AppUninstalledReceiver receiver;
    private static final long dayMillis = TimeUnit.DAYS.toMillis(1);

    public AppUninstalledEventObservable(Context context, EventStore store, EventDispatcher dispatcher) {
        this.context = context;
        this.store = store;
        this.dispatcher = dispatcher;
        EventDispatcher.register("DEVICE/APPS/UNINSTALLED", this);
    }

    @Override
    public final String id() {
        return "DEVICE/APPS/UNINSTALLED";
    }

    @Override
    public final List<AppUninstalledEvent> start(EventCallback<AppUninstalledEvent> callback) {
        final List<AppUninstalledEvent> fetched;

        this.callback = callback;

        if (PackageUtils.useComponentToggle(context)) {
            // Enable the receiver declared in the manifest.
            ComponentName name = new ComponentName(context, AppUninstalledReceiver.class);

            context.getPackageManager().setComponentEnabledSetting(
                    name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            // Otherwise register the receiver at runtime.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
            // Without the package scheme the filter would not match PACKAGE_REMOVED intents, whose
            // data is a package: URI.
            filter.addDataScheme("package");

            receiver = new AppUninstalledReceiver();
            context.registerReceiver(receiver, filter);
        }
        final long current = System.currentTimeMillis();
        long lastStamp = store.prefs.getLong("UNINSTALLED_TIMESTAMP");
        // Example: a zero stamp exceeds one day of 86,400,000 ms and triggers the comparison; a
        // stamp from a few hours ago gives an empty list.
        if ((current - lastStamp) > dayMillis) {
            // Written before the comparison, so a failing run still waits a day before the next
            // one.
            store.prefs.edit().putLong("UNINSTALLED_TIMESTAMP", current).apply();
            fetched = collectUninstalledApps();
        } else {
            fetched = Collections.emptyList();
        }
        return fetched;
    }

    @Override
    public final synchronized boolean stop() {
        boolean stopped;
        // Stop is idempotent: without a callback it returns false and disables nothing.
        if (callback != null) {
            ComponentName name = new ComponentName(context, AppUninstalledReceiver.class);
            context.getPackageManager().setComponentEnabledSetting(
                    name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

            if (receiver != null) {
                context.unregisterReceiver(receiver);
                receiver = null;
            }
            callback = null;
            stopped = true;
        } else {
            stopped = false;
        }
        return stopped;
    }

    /**
     * Returns events for stored packages that are absent from the current device list, after
     * marking them removed.
     */
    private synchronized List<AppUninstalledEvent> collectUninstalledApps() {
        List<String> currentlyInstalled, newlyUninstalled;
        List<String> eventPackages = null;

        Set<String> storedApps;
        // In mode 0 the current list comes from allPackageNames rather than the installed list,
        // and packages present in the first but not the second are gathered as eventPackages;
        // example: all [a, b, x] with installed [a, b] gives [x].
        if (store.mode() == 0) {
            storedApps = store.loadSet();
            currentlyInstalled = PackageUtils.allPackageNames(context);
            List<String> allApps = PackageUtils.allPackageNames(context);
            List<String> installedApps = PackageUtils.installedPackageNames(context);
            // Packages that are present but not in the installed list
            eventPackages = new ArrayList<>();
            for (String pkg : allApps) {
                if (!installedApps.contains(pkg)) {
                    eventPackages.add(pkg);
                }
            }
        } else {
            storedApps = store.loadSetLegacy();
            currentlyInstalled = PackageUtils.installedPackageNames(context);
        }

        // With no stored baseline, the current list becomes the baseline and nothing is reported
        // on this first run.
        if (storedApps == null) {
            store.markKnown(currentlyInstalled);
            return Collections.emptyList();
        } else {
            List<String> potentials = new ArrayList<>();
            for (String component : storedApps) {
                // Example: stored {a, b, c} with current [a] gives potentials [b, c].
                if (!currentlyInstalled.contains(component)) {
                    potentials.add(component);
                }
            }
            if (potentials.isEmpty()) {
                newlyUninstalled = Collections.emptyList();
            } else {
                newlyUninstalled = potentials;
                // Mark them so they won't appear again
                store.markRemoved(newlyUninstalled);
                if (eventPackages != null) {
                    List<String> eventUninstalled = new ArrayList<>();
                    for (String diff : newlyUninstalled) {
                        if (!eventPackages.contains(diff)) {
                            eventUninstalled.add(diff);
                        }
                    }
                    newlyUninstalled = eventUninstalled;
                }

            }
        }

        // The version lookup leaves null for any package PackageManager no longer resolves; an
        // empty list yields no events.
        return buildEvents(context.getPackageManager(), newlyUninstalled);
    }

    @Override
    public final synchronized void onBroadcast(Intent intent) {
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            Logger.warning("AppUninstalledObs", "Received unwanted broadcast:" + intent.getAction(), null);
            return;
        }
        // Intents for which PackageUtils.isReplacing is true produce no events.
        if (!PackageUtils.isReplacing(intent)) {
            final PackageManager manager = context.getPackageManager();
            String packages[] = PackageUtils.packagesFromIntent(manager, intent);
            // Without package names in the intent, the full comparison runs instead, and only
            // while a callback is set.
            if (packages != null) {
                dispatchUninstalled(packages);
            } else if (callback != null) {
                // Not started: the removals are left for the next comparison.
                for (AppUninstalledEvent event : collectUninstalledApps()) {
                    callback.onNewEvent(event);
                }
                final long timestamp = System.currentTimeMillis();
                // The fresh stamp postpones the daily comparison in start, since one has just run.
                store.prefs.edit().putLong("UNINSTALLED_TIMESTAMP", timestamp).apply();
            }
        }
    }

    /**
     * Static because it uses no instance state; unlike dispatchUninstalled it looks the version
     * up.
     */
    private static List<AppUninstalledEvent> buildEvents(final PackageManager manager, final List<String> apps) {
        List<AppUninstalledEvent> events = new ArrayList<>(apps.size());
        for (String app : apps) {
            String version = null;
            try {
                version = manager.getPackageInfo(app, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            events.add(new AppUninstalledEvent(app, version));
        }
        return events;
    }

    /**
     * Reports only packages the store knows, each with a null version, and drops unknown ones. All
     * reported packages are marked removed in one batch at the end, even if their callback threw.
     */
    private void dispatchUninstalled(String[] packages) {
        if (callback != null) {
            List<String> marks = new ArrayList<>();
            for (String pack : packages) {
                boolean inStore = store.isKnown(pack);
                if (inStore) {
                    marks.add(pack);
                    try {
                        callback.onNewEvent(new AppUninstalledEvent(pack, null));
                    } catch (Exception e) {
                        Logger.error("AppUninstalledObs", "Calling EventCallback.onNewEvent threw exception", e);
                    }
                }
            }
            // Marking removed keeps the same package from being reported again by the next
            // comparison.
            store.markRemoved(marks);
        }

    }

    @Override
    public final List<AppUninstalledEvent> onRefresh(String source, boolean backFill) {
        // Resets nothing itself; the install observable's onRefresh is what zeroes
        // UNINSTALLED_TIMESTAMP.
        return Collections.emptyList();
    }

    @Override
    public final DeliveryMode deliveryMode() {
        return DeliveryMode.REALTIME;
    }

    @Override
    public final List<AppUninstalledEvent> fetch() {
        // Runs the comparison without consulting or updating the daily stamp.
        return collectUninstalledApps();
    }
}
