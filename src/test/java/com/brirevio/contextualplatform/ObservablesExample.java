/*
 * Example under Robolectric that wires the two package observables and the network switch
 * observable to printing callbacks and makes each of them fire once. Wi-Fi is connected before the
 * network observable starts, so it becomes the stored first network. A game package is then
 * installed and removed in the shadow PackageManager, each followed by its package broadcast.
 * Finally, mobile data replaces Wi-Fi before a connectivity broadcast. Output goes only to
 * standard out, and nothing is asserted.
 */
package com.brirevio.contextualplatform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brirevio.contextualplatform.eventlisteners.impl.AppInstalledEventObservable;
import com.brirevio.contextualplatform.eventlisteners.impl.AppUninstalledEventObservable;
import com.brirevio.contextualplatform.sdk.impl.NetworkSwitchEventObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import o.AppInstalledEvent;
import o.AppUninstalledEvent;
import o.CategoryResolver;
import o.EventCallback;
import o.EventDispatcher;
import o.EventStore;
import o.NetworkEvent;
import o.Serializer;
import o.Storage;

/**
 * Example, run with: mvn -o -q test -Dtest=ObservablesExample
 * Creates the three event observables, starts them with a printing callback, and prints the events
 * that an installed app, a removed app and a switch from Wi-Fi to mobile data produce under
 * Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservablesExample {

    /**
     * Both callbacks print the same way, so an event shows up whichever of the two the observable
     * calls.
     */
    static class Printer<T> implements EventCallback<T> {
        public void onNewEvent(T event) { print(event); }
        public void onEvent(T event) { print(event); }
    }

    /**
     * Checks for the two package event types and treats everything else as a NetworkEvent; a value
     * of any other type would fail the cast with ClassCastException.
     */
    static void print(Object e) {
        if (e instanceof AppInstalledEvent) {
            AppInstalledEvent event = (AppInstalledEvent) e;
            System.out.println("installed: " + event.packageName + " " + event.versionName + " " + event.category);
        } else if (e instanceof AppUninstalledEvent) {
            System.out.println("uninstalled: " + ((AppUninstalledEvent) e).packageName);
        } else {
            NetworkEvent event = (NetworkEvent) e;
            // For the switch in run, the test expectations give mode WIFI_TO_DATA, WIFI as the
            // last current network, 4G as the current one because of the LTE subtype, and operator
            // as previousNetworkInfo.
            System.out.println("network switch " + event.mode + ": " + event.lastCurrentNetwork + " "
                    + event.lastPreviousNetwork + " -> " + event.currentNetwork + " " + event.previousNetworkInfo);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        // One EventStore is shared by the install and uninstall observables, while the network
        // observable keeps its own Storage named network.
        EventStore store = new EventStore(app, "events", 0);
        AppInstalledEventObservable installed =
                new AppInstalledEventObservable(app, store, new EventDispatcher(), new CategoryResolver(app));
        AppUninstalledEventObservable uninstalled = new AppUninstalledEventObservable(app, store, new EventDispatcher());
        NetworkSwitchEventObservable network =
                new NetworkSwitchEventObservable(app, new Storage(app, "network"), new Serializer(), new EventDispatcher());

        // Set before startObserving so that Wi-Fi home is stored as the first network and not
        // itself reported.
        network(ConnectivityManager.TYPE_WIFI, "home");
        installed.start(new Printer<AppInstalledEvent>());
        uninstalled.start(new Printer<AppUninstalledEvent>());
        network.startObserving(new Printer<NetworkEvent>());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.game";
        info.versionName = "1.2";
        // The ApplicationInfo carries the same package name and the game category, so what
        // PackageManager returns for this package has a version and a category to print.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.category = ApplicationInfo.CATEGORY_GAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The package name travels in a package: data URI, the form PACKAGE_ADDED uses.
        send(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));

        // Removed from the shadow PackageManager before the broadcast, matching a device, where
        // the package is already gone when PACKAGE_REMOVED arrives.
        shadowOf(app.getPackageManager()).removePackage("com.example.game");
        send(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));

        network(ConnectivityManager.TYPE_MOBILE, "operator");
        // Only this broadcast reports the switch from the stored Wi-Fi network to mobile data.
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        installed.stop();
        uninstalled.stop();
        network.stopObserving();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper makes the receivers run before send returns, so the events print
        // in the order they were caused.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects Wi-Fi (named) or LTE mobile data (with the given extra info). */
    private void network(int type, String name) {
        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED);
        // The other kind is set disconnected, so exactly one network is connected and active.
        int otherType = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, otherType, 0, true,
                NetworkInfo.State.DISCONNECTED);
        shadowOf(on).setExtraInfo(name);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, on);
        shadowOf(cm).setNetworkInfo(otherType, off);
        shadowOf(cm).setActiveNetworkInfo(on);
        // The Wi-Fi connection info is replaced in both cases with the same fixed BSSID and the
        // name as SSID, so only the active network tells Wi-Fi and mobile apart.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(wifi).setSSID(name);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }
}
