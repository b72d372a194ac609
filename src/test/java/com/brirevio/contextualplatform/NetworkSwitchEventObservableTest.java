/*
 * Robolectric tests that drive NetworkSwitchEventObservable by changing the shadow
 * ConnectivityManager and WifiManager state, then either sending a connectivity broadcast or
 * calling getEvents and onBroadcast directly. The helpers build NetworkInfo objects and make Wi-Fi
 * or mobile data the active network. Broadcasts idle the main looper so that a registered receiver
 * has run before anything is asserted. The tests expect the first network seen to be stored and
 * not reported, and each later change of access point, mobile extra info or network kind to become
 * one NetworkEvent. After startObserving these events reach the callback collector, while
 * getEvents hands them back to its caller.
 */
package com.brirevio.contextualplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.brirevio.contextualplatform.sdk.impl.NetworkSwitchEventObservable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

import o.EventDispatcher;
import o.NetworkEvent;
import o.NetworkEvent.ChangeType;
import o.Serializer;
import o.Storage;

@RunWith(RobolectricTestRunner.class)
public class NetworkSwitchEventObservableTest {

    private Application app;
    /**
     * Kept so that the last test can overwrite the stored network with unreadable bytes under the
     * key LastUsedNetwork.
     */
    private Storage storage;
    private NetworkSwitchEventObservable observable;
    /**
     * Callback collector from AppEventObservablesTest; its seen list holds what the observable
     * delivered after startObserving.
     */
    private final AppEventObservablesTest.Events<NetworkEvent> events = new AppEventObservablesTest.Events<>();

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so shadow network state from one test
        // does not reach the next.
        app = RuntimeEnvironment.getApplication();
        storage = new Storage(app, "network");
        observable = new NetworkSwitchEventObservable(app, storage, new Serializer(), new EventDispatcher());
    }

    private static NetworkInfo info(int type, int subtype, NetworkInfo.State state) {
        // Only CONNECTED maps to a connected detailed state; CONNECTING, used by the second test,
        // keeps CONNECTING as its state but gets DISCONNECTED as its detail.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        return ShadowNetworkInfo.newInstance(detailed, type, subtype, true, state);
    }

    /**
     * Sets the Wi-Fi entry, the mobile entry and the active network together; any of them may be
     * null, as the third test passes to mimic a device without a mobile radio.
     */
    private void connect(NetworkInfo wifi, NetworkInfo mobile, NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /**
     * Wi-Fi is connected and active and mobile is disconnected; the BSSID is what events report
     * for a Wi-Fi network, e.g. bb:bb in previousNetwork after a switch from aa:aa.
     */
    private void wifi(String bssid, String ssid) {
        NetworkInfo wifi = info(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.CONNECTED);
        connect(wifi, info(ConnectivityManager.TYPE_MOBILE, 0, NetworkInfo.State.DISCONNECTED), wifi);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID(bssid);
        shadowOf(connection).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(connection);
    }

    /**
     * Mobile data becomes the active network; the extra info ends up in the NetworkInfo fields of
     * events, and the subtype picks the label, LTE giving 4G and UMTS giving 3G in the first test.
     */
    private void mobile(String extraInfo, int subtype, NetworkInfo.State state) {
        NetworkInfo mobile = info(ConnectivityManager.TYPE_MOBILE, subtype, state);
        shadowOf(mobile).setExtraInfo(extraInfo);
        connect(info(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED), mobile, mobile);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Broadcast delivery is queued on the main looper; idling it runs the receivers now,
        // without which events.seen would still be empty at the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void change() {
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Test
    public void firstNetworkIsOnlyStoredAndSwitchesAreReported() {
        wifi("aa:aa", "home");
        // Counts the receivers of this class registered before observing, so the asserts can check
        // that startObserving adds exactly one and stopObserving removes it again.
        int manifest = AppEventObservablesTest.registered(NetworkSwitchEventObservable.NetworkSwitchReceiver.class);
        // With aa:aa as the first network ever seen, there is no pending switch to return.
        assertTrue(observable.startObserving(events).isEmpty());
        assertEquals(manifest + 1, AppEventObservablesTest.registered(NetworkSwitchEventObservable.NetworkSwitchReceiver.class));
        // The network has not changed, so this broadcast yields no event; that is why five
        // broadcasts give four events.
        change();
        wifi("bb:bb", "home");
        change();
        mobile("operator", TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        change();
        mobile("roaming", TelephonyManager.NETWORK_TYPE_UMTS, NetworkInfo.State.CONNECTED);
        change();
        wifi("aa:aa", "home");
        change();

        List<NetworkEvent> seen = events.seen;
        assertEquals(4, seen.size());
        assertEquals(ChangeType.WIFI_TO_WIFI, seen.get(0).mode);
        // The previous fields hold the network just switched to and the last fields hold the one
        // before it, so bb:bb replaces aa:aa here.
        assertEquals("bb:bb", seen.get(0).previousNetwork);
        assertEquals("aa:aa", seen.get(0).lastPreviousNetwork);
        assertEquals(ChangeType.WIFI_TO_DATA, seen.get(1).mode);
        assertEquals("4G", seen.get(1).currentNetwork);
        assertEquals("WIFI", seen.get(1).lastCurrentNetwork);
        assertEquals(ChangeType.DATA_TO_DATA, seen.get(2).mode);
        assertEquals("roaming", seen.get(2).previousNetworkInfo);
        assertEquals("operator", seen.get(2).lastPreviousNetworkInfo);
        assertEquals("3G", seen.get(2).currentNetwork);
        assertEquals(ChangeType.DATA_TO_WIFI, seen.get(3).mode);

        // Only the first stopObserving reports that something was stopped; the second returns
        // false.
        assertTrue(observable.stopObserving());
        assertEquals(manifest, AppEventObservablesTest.registered(NetworkSwitchEventObservable.NetworkSwitchReceiver.class));
        assertFalse(observable.stopObserving());
    }

    @Test
    public void onlyAFullyConnectedChangeOfNetworkIsASwitch() {
        mobile("operator", TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        observable.startObserving(events);
        // Same extra info with only the subtype changed from LTE to UMTS; the empty events.seen at
        // the end shows that this broadcast reported no switch.
        mobile("operator", TelephonyManager.NETWORK_TYPE_UMTS, NetworkInfo.State.CONNECTED);
        change();
        observable.onBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        NetworkInfo none = info(ConnectivityManager.TYPE_MOBILE, 0, NetworkInfo.State.DISCONNECTED);
        // Nothing is connected and there is no active network, so getEvents is expected to report
        // nothing.
        connect(info(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED), none, none);
        assertTrue(observable.getEvents().isEmpty());
        // A new extra info that is only CONNECTING; the broadcast after it still gives the
        // callback nothing.
        mobile("roaming", TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTING);
        change();
        assertTrue(events.seen.isEmpty());

        // The connecting network was not stored by the broadcast, so it is still a switch.
        List<NetworkEvent> found = observable.getEvents();
        assertEquals(1, found.size());
        assertEquals(ChangeType.DATA_TO_DATA, found.get(0).mode);
    }

    @Test
    public void noListenerNoMobileRadioOrNoExtraInfoIsNoCrash() {
        wifi("aa:aa", "home");
        // Without startObserving, the first getEvents call only stores aa:aa.
        assertTrue(observable.getEvents().isEmpty());
        // A broadcast before startObserving leaves the switch for later.
        wifi("bb:bb", "home");
        // Called with no callback registered; this must not throw.
        observable.onBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(ChangeType.WIFI_TO_WIFI, observable.getEvents().get(0).mode);

        mobile("operator", TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        assertEquals(ChangeType.WIFI_TO_DATA, observable.getEvents().get(0).mode);
        // A null extra info differs from the stored operator, giving DATA_TO_DATA; this also shows
        // the previous getEvents stored the mobile network, or WIFI_TO_DATA would be reported
        // again.
        mobile(null, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        assertEquals(ChangeType.DATA_TO_DATA, observable.getEvents().get(0).mode);

        // A Wi-Fi only device with Wi-Fi off has no mobile network info.
        connect(null, null, null);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.State.DISCONNECTED));
        assertTrue(observable.getEvents().isEmpty());
    }

    @Test
    public void aClearedOrUnreadableStoredNetworkCountsAsTheFirst() {
        wifi("aa:aa", "home");
        assertTrue(observable.getEvents().isEmpty());
        // After clearing, the next network counts as the first again, so the change to bb:bb at
        // work reports nothing.
        observable.clearLastUsedNetwork();
        wifi("bb:bb", "work");
        assertTrue(observable.getEvents().isEmpty());

        // Three bytes that cannot be read back as a network; the next getEvents treats them like
        // no stored network.
        storage.edit().put("LastUsedNetwork", new byte[] {1, 2, 3}).apply();
        mobile("operator", TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.State.CONNECTED);
        assertTrue(observable.getEvents().isEmpty());
        // The mobile network stored over the unreadable bytes is now the previous one, giving
        // DATA_TO_WIFI.
        wifi("bb:bb", "work");
        assertEquals(ChangeType.DATA_TO_WIFI, observable.getEvents().get(0).mode);
    }
}
