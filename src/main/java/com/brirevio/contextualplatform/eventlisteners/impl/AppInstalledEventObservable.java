/*
 * Reports newly installed packages to a callback, by two paths. Live PACKAGE_ADDED broadcasts
 * reach the receiver and are handed to EventDispatcher under the key the constructor registers
 * with, arriving in onBroadcast, which emits events for packages the EventStore does not yet know.
 * The full comparison, collectInstalledApps, checks the installed package list against the stored
 * set and marks new entries known so each is reported once. start runs that comparison at most
 * once a day, gated by the INSTALLED_TIMESTAMP preference, and fetch runs it on demand. The
 * callback field is the started flag: start sets it, stop clears it, and live events are delivered
 * only while it is set.
 */
package com.brirevio.contextualplatform.eventlisteners.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import o.PackageUtils;
import o.EventStore;
import o.CategoryResolver;
import o.EventObservable;
import o.EventCallback;
import o.EventDispatcher;
import o.DeliveryMode;
import o.AppInstalledEvent;
import o.Logger;

/**
 * Event source for newly installed applications.
 * <p/>
 * Listens for "android.intent.action.PACKAGE_ADDED" broadcasts, either by enabling the manifest-declared
 * AppInstalledReceiver or by registering one at runtime. Each event includes the package name, its version
 * name and the category resolved by the CategoryResolver.
 * <p/>
 * When started, and at most once a day, the installed packages are compared with the stored ones to report
 * installations that were missed.
 */

public final class AppInstalledEventObservable extends EventObservable<AppInstalledEvent> implements EventDispatcher.Listener {

    /**
     * Public and static so it can be declared in the manifest and switched with
     * setComponentEnabledSetting, or created at runtime; it only forwards the intent.
     */
    public static class AppInstalledReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The key matches the one the constructor registers this observable under, which links
            // this receiver to onBroadcast.
            EventDispatcher.dispatch(intent, "DEVICE/APPS/INSTALLED");
        }
    }

    private final Context context;
    private final EventDispatcher dispatcher;
    private final CategoryResolver resolver;

    private final EventStore store;
    /**
     * Non-null only between start and stop; stop, onBroadcast and dispatchInstalled all treat null
     * as not started.
     */
    private EventCallback<AppInstalledEvent> callback;

    /**
     * Set only when start takes the runtime branch, so stop knows whether there is a receiver to
     * unregister.
     */
    private AppInstalledReceiver receiver;
    private static final long dayMillis = TimeUnit.DAYS.toMillis(1);

    public AppInstalledEventObservable(Context context, EventStore store, EventDispatcher dispatcher,
                                       CategoryResolver resolver) {
        this.context = context;
        this.store = store;
        this.dispatcher = dispatcher;
        this.resolver = resolver;
        EventDispatcher.register("DEVICE/APPS/INSTALLED", this);
    }

    @Override
    public final String id() {
        return "DEVICE/APPS/INSTALLED";
    }


    @Override
    public final List<AppInstalledEvent> start(EventCallback<AppInstalledEvent> callback) {
        final List<AppInstalledEvent> fetched;

        this.callback = callback;
        // The branches are exclusive: start either enables the manifest component or registers a
        // runtime receiver, never both.
        if (PackageUtils.useComponentToggle(context)) {
            // Enable the receiver declared in the manifest.
            ComponentName name = new ComponentName(context, AppInstalledReceiver.class);

            context.getPackageManager().setComponentEnabledSetting(
                    name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            // Otherwise register the receiver at runtime.
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // PACKAGE_ADDED intents carry a package: URI, so without this data scheme the filter
            // would match none of them.
            filter.addDataScheme("package");

            receiver = new AppInstalledReceiver();
            context.registerReceiver(receiver, filter);
        }
        final long current = System.currentTimeMillis();
        long lastStamp = store.prefs.getLong("INSTALLED_TIMESTAMP");
        // Example: a stamp of 0, as onRefresh writes, exceeds the one-day gap of 86,400,000 ms and
        // the comparison runs; a stamp written an hour ago returns an empty list instead.
        if ((current - lastStamp) > dayMillis) {
            // The stamp is written before the comparison, so the next start skips it for a day
            // even if this run throws.
            store.prefs.edit().putLong("INSTALLED_TIMESTAMP", current).apply();
            fetched = collectInstalledApps();
        } else {
            fetched = Collections.emptyList();
        }
        return fetched;
    }

    @Override
    public final synchronized boolean stop() {
        boolean stopped;
        // A null callback means start never ran or stop already did, so a repeated stop returns
        // false and changes nothing.
        if (callback != null) {
            ComponentName name = new ComponentName(context, AppInstalledReceiver.class);
            // Disables the manifest component whichever branch start took, then unregisters any
            // runtime receiver.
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

    @Override
    public final List<AppInstalledEvent> onRefresh(String source, boolean backFill) {
        // Zeroing both stamps makes the next start of this and of the uninstall observable run its
        // full comparison; the store is told to forget the source, and nothing is returned now.
        store.prefs.edit().putLong("UNINSTALLED_TIMESTAMP", 0).apply();
        store.prefs.edit().putLong("INSTALLED_TIMESTAMP", 0).apply();
        store.forget(source);
        return Collections.emptyList();
    }

    /**
     * Event listener implementation.
     * <p/>
     * Registered with the EventDispatcher in the constructor; receives the intents dispatched for this observable.
     *
     * @param intent the intent to be handled by the listener
     */
    @Override
    public final synchronized void onBroadcast(Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            Logger.warning("AppInstalledObs", "Received unwanted broadcast:" + intent.getAction(), null);
            return;
        }
        // Intents for which PackageUtils.isReplacing is true are ignored entirely.
        if (!PackageUtils.isReplacing(intent)) {
            final PackageManager manager = context.getPackageManager();
            String packages[] = PackageUtils.packagesFromIntent(manager, intent);
            // When the intent yields no package names, the full comparison stands in for it, but
            // only while started.
            if (packages != null) {
                dispatchInstalled(manager, packages);
            } else if (callback != null) {
                // If packages were not present, collect and find newly installed apps
                for (AppInstalledEvent event : collectInstalledApps()) {
                    callback.onNewEvent(event);
                }

                final long timestamp = System.currentTimeMillis();
                // Refreshing the stamp here holds off the daily comparison in start, since one has
                // just run.
                store.prefs.edit().putLong("INSTALLED_TIMESTAMP", timestamp).apply();
            }
        }
    }

    /**
     * Emits one event for each package the store does not know and PackageManager still resolves;
     * known packages are dropped, and ones that no longer resolve are skipped and left unmarked.
     * Emitted packages are marked known in one batch at the end, even if their callback threw, so
     * none is reported twice.
     */
    private void dispatchInstalled(PackageManager manager, String[] packages) {
        if (callback != null) {
            List<String> marks = new ArrayList<>();
            for (String pack : packages) {
                boolean found = store.isKnown(pack);
                if (!found) {
                    PackageInfo pi;
                    try {
                        pi = manager.getPackageInfo(pack, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    marks.add(pack);
                    // The try covers category resolution as well as the callback, so one failing
                    // package does not stop the rest of the batch.
                    try {
                        AppInstalledEvent event = new AppInstalledEvent(pack, pi.versionName, resolver.resolveCategory(pack));
                        callback.onNewEvent(event);
                    } catch (Exception e) {
                        Logger.error("AppInstalledObs", "Calling EventCallback.onNewEvent threw exception", e);
                    }
                }
            }
            store.markKnown(marks);
        }

    }

    /**
     * The version stays null when the package no longer resolves; the event is built anyway.
     */
    private List<AppInstalledEvent> buildEvents(final PackageManager manager, final List<String> apps) {
        List<AppInstalledEvent> events = new ArrayList<>(apps.size());
        for (String app : apps) {
            String version = null;
            try {
                version = manager.getPackageInfo(app, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            events.add(new AppInstalledEvent(app, version, resolver.resolveCategory(app)));
        }
        return events;
    }

    private synchronized List<AppInstalledEvent> collectInstalledApps() {
        List<String> currentlyInstalled = PackageUtils.installedPackageNames(context);
        List<String> newlyInstalled;
        List<AppInstalledEvent> events;

        Set<String> storedApps;
        // Mode 0 reads the current set format; any other mode reads the legacy one.
        if (store.mode() == 0) {
            storedApps = store.loadSet();
        } else {
            storedApps = store.loadSetLegacy();
        }

        // A null set means there is no baseline yet: everything installed now is recorded as known
        // and nothing is reported, so the first run does not announce every app.
        if (storedApps == null) {
            store.markKnown(currentlyInstalled);
            events = Collections.emptyList();
        } else {
            newlyInstalled = new ArrayList<>();

            // Raw list of detected new app installations
            for (String app : currentlyInstalled) {
                // Example: stored {a, b} with installed [a, b, c] gives [c]; installed [a] gives
                // nothing, since removals are not reported here.
                if (!storedApps.contains(app)) {
                    newlyInstalled.add(app);
                }
            }

            // The known set is written only when there is something new; an empty result still
            // passes through buildEvents and returns an empty list.
            if (newlyInstalled.isEmpty()) {
                newlyInstalled = Collections.emptyList();
            } else {
                // Mark them so they won't appear again
                store.markKnown(newlyInstalled);
            }

            events = buildEvents(context.getPackageManager(), newlyInstalled);
        }

        return events;
    }

    @Override
    public final DeliveryMode deliveryMode() {
        return DeliveryMode.REALTIME;
    }

    @Override
    public final List<AppInstalledEvent> fetch() {
        // Unlike start, this is not gated by the daily stamp and does not update it.
        return collectInstalledApps();
    }
}
