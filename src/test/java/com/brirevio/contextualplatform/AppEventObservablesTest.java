/*
 * Tests the install and uninstall observables: start() registers a runtime receiver or enables the
 * manifest one, package broadcasts become callback events, and a comparison of installed packages
 * against the EventStore reports what was missed. Both observables share one EventStore, whose
 * known-package marks and its INSTALLED_TIMESTAMP and UNINSTALLED_TIMESTAMP stamps decide whether
 * a package is new, gone or already reported. Packages are faked through the shadow
 * PackageManager, and broadcasts go through sendBroadcast followed by idling the main looper, so
 * receivers run before the assertions.
 */
package com.brirevio.contextualplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.brirevio.contextualplatform.eventlisteners.impl.AppInstalledEventObservable;
import com.brirevio.contextualplatform.eventlisteners.impl.AppUninstalledEventObservable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import o.AppInstalledEvent;
import o.AppUninstalledEvent;
import o.CategoryResolver;
import o.EventCallback;
import o.EventDispatcher;
import o.EventStore;

@RunWith(RobolectricTestRunner.class)
public class AppEventObservablesTest {

    /**
     * Records each event in arrival order through both callback methods, so a test sees an event
     * whichever method delivers it.
     */
    static class Events<T> implements EventCallback<T> {
        final List<T> seen = new ArrayList<>();
        public void onNewEvent(T event) { seen.add(event); }
        public void onEvent(T event) { seen.add(event); }
    }

    /**
     * One day in milliseconds (86,400,000), used to move the stamps out of the daily window.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private PackageManager pm;
    private EventStore store;
    private AppInstalledEventObservable installed;
    private AppUninstalledEventObservable uninstalled;
    private final Events<AppInstalledEvent> added = new Events<>();
    private final Events<AppUninstalledEvent> removed = new Events<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
        // Built with 0 as the third argument; theLegacyStoreComparesTheSameWay uses 1 for its
        // store.
        store = new EventStore(app, "events", 0);
        // Only the installed observable gets a CategoryResolver, which turns
        // ApplicationInfo.category into the event's category text.
        installed = new AppInstalledEventObservable(app, store, new EventDispatcher(), new CategoryResolver(app));
        uninstalled = new AppUninstalledEventObservable(app, store, new EventDispatcher());
    }

    /**
     * Every fake package gets CATEGORY_GAME, which the installed event is expected to report as
     * "Games".
     */
    private void install(String name, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        shadowOf(pm).installPackage(info);
    }

    private void broadcast(String action, String name, boolean replacing) {
        // The package name travels as a package: URI, and EXTRA_REPLACING marks an update.
        Intent intent = new Intent(action, name == null ? null : Uri.parse("package:" + name));
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        app.sendBroadcast(intent);
        // Idling delivers the broadcast to registered receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the enabled state of the manifest component for that receiver class.
     */
    private int state(Class<?> receiver) {
        return pm.getComponentEnabledSetting(new ComponentName(app, receiver));
    }

    /** The receivers of the class that are registered, the manifest's one included. */
    static int registered(Class<?> receiver) {
        // Matches the exact class, so subclasses are not counted.
        int count = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += wrapper.broadcastReceiver.getClass() == receiver ? 1 : 0;
        }
        return count;
    }

    @Test
    public void startRegistersOrEnablesTheReceiverAndStopUndoesIt() {
        // The manifest's own entry is counted first, so the check covers only the receiver that
        // start() adds.
        int manifest = registered(AppInstalledEventObservable.AppInstalledReceiver.class);
        installed.start(added);
        assertEquals(manifest + 1, registered(AppInstalledEventObservable.AppInstalledReceiver.class));
        // stop() returns true when it had a receiver to undo and false on a second call.
        assertTrue(installed.stop());
        assertEquals(manifest, registered(AppInstalledEventObservable.AppInstalledReceiver.class));
        assertFalse(installed.stop());

        // An app targeting below Android 7 gets the manifest receiver enabled instead.
        app.getApplicationInfo().targetSdkVersion = 23;
        manifest = registered(AppUninstalledEventObservable.AppUninstalledReceiver.class);
        uninstalled.start(removed);
        // With the lower target, the count stays the same because no runtime receiver is added,
        // and stop() sets the component back to disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppUninstalledEventObservable.AppUninstalledReceiver.class));
        assertEquals(manifest, registered(AppUninstalledEventObservable.AppUninstalledReceiver.class));
        assertTrue(uninstalled.stop());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppUninstalledEventObservable.AppUninstalledReceiver.class));
        assertFalse(uninstalled.stop());
    }

    @Test
    public void installedPackageIsReportedOnceWithVersionAndCategory() {
        // start() returns the comparison's findings, and nothing is missed right after setup.
        assertTrue(installed.start(added).isEmpty());
        install("com.example.game", "2.1");
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        // The repeated add is not reported because the first one marked the package as known in
        // the store.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.game", false);
        install("com.example.update", "3.0");
        // An add with EXTRA_REPLACING set counts as an update and produces no event.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.update", true);

        assertEquals(1, added.seen.size());
        AppInstalledEvent event = added.seen.get(0);
        assertEquals("com.example.game", event.packageName);
        assertEquals("2.1", event.versionName);
        assertEquals("Games", event.category);
    }

    @Test
    public void removedPackageIsReported() {
        install("com.example.gone", "1.0");
        assertTrue(uninstalled.start(removed).isEmpty());
        // After the removal broadcast, the store no longer counts the package as known.
        shadowOf(pm).removePackage("com.example.gone");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone", false);

        assertEquals(1, removed.seen.size());
        assertEquals("com.example.gone", removed.seen.get(0).packageName);
        assertFalse(store.isKnown("com.example.gone"));
    }

    @Test
    public void dailyComparisonReportsWhatWasMissedAndWaitsADay() {
        // The first start and stop records com.example.old as known and stamps both comparisons;
        // the package list then changes while nothing is listening.
        install("com.example.old", "1.0");
        installed.start(added);
        uninstalled.start(removed);
        installed.stop();
        uninstalled.stop();
        install("com.example.new", "1.5");
        shadowOf(pm).removePackage("com.example.old");

        // The stamps are less than a day old, so restarting does not compare and returns nothing.
        assertTrue(installed.start(added).isEmpty());
        assertTrue(uninstalled.start(removed).isEmpty());
        installed.stop();
        uninstalled.stop();

        // Moving both stamps back a day and a second makes the next start() compare: new is found
        // as installed with version 1.5, and old as uninstalled.
        long dayAgo = System.currentTimeMillis() - DAY - 1000;
        store.prefs.edit().putLong("INSTALLED_TIMESTAMP", dayAgo).putLong("UNINSTALLED_TIMESTAMP", dayAgo).apply();
        List<AppInstalledEvent> missedInstalls = installed.start(added);
        List<AppUninstalledEvent> missedRemovals = uninstalled.start(removed);
        assertEquals(1, missedInstalls.size());
        assertEquals("com.example.new", missedInstalls.get(0).packageName);
        assertEquals("1.5", missedInstalls.get(0).versionName);
        assertEquals(1, missedRemovals.size());
        assertEquals("com.example.old", missedRemovals.get(0).packageName);
        // Missed changes come back only as start()'s return value and never reach the callbacks.
        assertTrue(added.seen.isEmpty() && removed.seen.isEmpty());
    }

    @Test
    public void onRefreshClearsBothStamps() {
        installed.start(added);
        uninstalled.start(removed);
        assertTrue(store.prefs.getLong("INSTALLED_TIMESTAMP") > 0);
        assertTrue(store.prefs.getLong("UNINSTALLED_TIMESTAMP") > 0);

        // A refresh on the installed side clears the stamps of both sides, because they share the
        // store.
        installed.onRefresh("consumer", false);
        assertEquals(0, store.prefs.getLong("INSTALLED_TIMESTAMP"));
        assertEquals(0, store.prefs.getLong("UNINSTALLED_TIMESTAMP"));
    }

    @Test
    public void onlyPackagesThatCanBeReportedAreMarked() {
        installed.start(added);
        uninstalled.start(removed);
        // com.example.late is not installed, so its add is dropped and not marked; the stranger
        // was never known, so its removal is dropped too.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.late", false);
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.stranger", false);
        // A remove intent handed straight to the installed observable reports nothing.
        installed.onBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED));
        assertTrue(added.seen.isEmpty() && removed.seen.isEmpty());
        assertFalse(store.isKnown("com.example.late"));

        // A callback that throws still leaves the package marked, so it is not reported again.
        install("com.example.late", "1.0");
        installed.stop();
        // The exception from onNewEvent does not fail the broadcast step, and the mark is written
        // anyway.
        installed.start(new EventCallback<AppInstalledEvent>() {
            public void onNewEvent(AppInstalledEvent event) { throw new IllegalStateException(); }
            public void onEvent(AppInstalledEvent event) { }
        });
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.late", false);
        installed.stop();
        installed.start(added);
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.late", false);
        // Sending the add again to a recording callback reports nothing, because the package is
        // already known.
        assertTrue(added.seen.isEmpty());
        assertTrue(store.isKnown("com.example.late"));
    }

    @Test
    public void aBroadcastWithoutPackageRunsTheComparison() {
        install("com.example.old", "1.0");
        installed.start(added);
        uninstalled.start(removed);
        install("com.example.new", "2.0");
        shadowOf(pm).removePackage("com.example.old");

        // An intent without a package, dispatched under the event path, runs the full comparison
        // instead of a lookup of a single package.
        EventDispatcher.dispatch(new Intent(Intent.ACTION_PACKAGE_ADDED), "DEVICE/APPS/INSTALLED");
        EventDispatcher.dispatch(new Intent(Intent.ACTION_PACKAGE_REMOVED), "DEVICE/APPS/UNINSTALLED");
        assertEquals("com.example.new", added.seen.get(0).packageName);
        assertEquals("com.example.old", removed.seen.get(0).packageName);
        // Each change is reported once, even though both dispatches compared the whole list.
        assertEquals(1, added.seen.size());
        assertEquals(1, removed.seen.size());

        // A removal that arrives while stopped is left for the next comparison.
        uninstalled.stop();
        shadowOf(pm).removePackage("com.example.new");
        EventDispatcher.dispatch(new Intent(Intent.ACTION_PACKAGE_REMOVED), "DEVICE/APPS/UNINSTALLED");
        // Zeroing the uninstall stamp makes the next start() compare and return the removal that
        // was missed while stopped.
        store.prefs.edit().putLong("UNINSTALLED_TIMESTAMP", 0).apply();
        assertEquals("com.example.new", uninstalled.start(removed).get(0).packageName);
    }

    @Test
    public void theLegacyStoreComparesTheSameWay() {
        // The store built with 1 is read through fetch(), which compares on every call without
        // waiting a day.
        EventStore legacy = new EventStore(app, "legacy", 1);
        installed = new AppInstalledEventObservable(app, legacy, new EventDispatcher(), new CategoryResolver(app));
        uninstalled = new AppUninstalledEventObservable(app, legacy, new EventDispatcher());
        assertTrue(installed.fetch().isEmpty());
        install("com.example.b", "1.0");
        assertEquals("com.example.b", installed.fetch().get(0).packageName);
        // A second fetch finds nothing because the first one marked the package as known.
        assertTrue(installed.fetch().isEmpty());
        shadowOf(pm).removePackage("com.example.b");
        assertEquals("com.example.b", uninstalled.fetch().get(0).packageName);
        assertTrue(uninstalled.fetch().isEmpty());
        // Once its removal has been fetched, the package is no longer known.
        assertFalse(legacy.isKnown("com.example.b"));
    }
}
