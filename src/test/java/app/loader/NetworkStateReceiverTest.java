/*
 * Tests NetworkStateReceiver's static state. This covers detectBearer (wifi 1, mobile by subtype
 * per the table below, none 0), queryBearer (wifi 1, any mobile 2, none -1) and the listener
 * calls. It also covers the analytics log lines, DNS servers read from the properties file named
 * by GETPROP_FILE, and a timestamp for a pending wifi reset. Because this state is static, setUp
 * clears cachedHelper, bearerType and previousBearer and registers the listener, and tearDown
 * removes the listener. deliver runs each broadcast and waits for the threads the receiver starts.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest
{
    private Application app;
    /**
     * Holds every bearer reported to the listener, in order.
     */
    private final ArrayList<Integer> told = new ArrayList<Integer>();
    private final NetworkStateReceiver.BearerListener listener = told::add;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The private cachedHelper is cleared by reflection, so each test builds it again.
        ReflectionHelpers.setStaticField(NetworkStateReceiver.class, "cachedHelper", null);
        NetworkStateReceiver.bearerType = -1;
        NetworkStateReceiver.previousBearer = -1;
        NetworkStateReceiver.addListener(listener);
    }

    @After
    public void tearDown()
    {
        NetworkStateReceiver.removeListener(listener);
    }

    /** Calls the receiver and waits for the threads it starts. */
    static void deliver(BroadcastReceiver receiver, Context context, Intent intent) throws InterruptedException
    {
        // Threads started inside onReceive join this new group by default, so the count below
        // covers them.
        ThreadGroup group = new ThreadGroup("receiver");
        Thread t = new Thread(group, () -> receiver.onReceive(context, intent));
        t.start();
        t.join();
        while (group.activeCount() > 0) Thread.sleep(10);
    }

    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // Waits at most 500 times 10 ms, about five seconds, then asserts once more.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    static int logged(String tag, String message)
    {
        int n = 0;
        // Counts only exact message matches for the tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) if (item.msg.equals(message)) n++;
        return n;
    }

    static NetworkInfo network(int type, int subtype)
    {
        // Each network is connected and available.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    /** The active network becomes the given one (null: none) and a CONNECTED change arrives. */
    private void connect(NetworkInfo active) throws Exception
    {
        // The extra is always wifi; the active network set here is what decides the bearer, as the
        // mobile cases show.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(active);
        Intent intent = new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra("networkInfo", network(ConnectivityManager.TYPE_WIFI, 0));
        deliver(new NetworkStateReceiver(), app, intent);
    }

    private static void systemProperties(String text) throws Exception
    {
        // The GETPROP_FILE environment variable must name a writable file, which is overwritten on
        // each call.
        Files.write(new File(System.getenv("GETPROP_FILE")).toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void aChangeReportsTheBearerAndTellsListenersOnce() throws Exception
    {
        systemProperties("net.dns1=192.0.2.1\nnet.dns2=192.0.2.2\n");

        connect(network(ConnectivityManager.TYPE_WIFI, 0));
        // A second identical change logs nothing new and tells no listener.
        connect(network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(1, logged("AnalyticsLogger", "103 event"));
        // On wifi, no DNS server is exposed even though the file lists two.
        assertNull(NetworkStateReceiver.getDnsServer1Address());

        connect(network(ConnectivityManager.TYPE_MOBILE, 13));
        assertEquals(1, logged("AnalyticsLogger", "104 event"));
        // Addresses come back as four raw bytes, so 192 needs a byte cast.
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 1}, NetworkStateReceiver.getDnsServer1Address());
        assertArrayEquals(new byte[] {(byte) 192, 0, 2, 2}, NetworkStateReceiver.getDnsServer2Address());

        connect(null);
        // With no network, the DNS servers are cleared again.
        assertEquals(1, logged("AnalyticsLogger", "110 event"));
        assertNull(NetworkStateReceiver.getDnsServer2Address());
        // Four connects but three reports: 1 for wifi, 2 for mobile and -1 for none, with the
        // duplicate dropped.
        assertEquals(Arrays.asList(1, 2, -1), told);
    }

    @Test
    public void aWifiDisableResetsAfterThirtySeconds() throws Exception
    {
        // wifi_state 1 starts a pending reset, which checkWifiTimeout reports as true.
        deliver(new NetworkStateReceiver(), app, new Intent("android.net.wifi.WIFI_STATE_CHANGED").putExtra("wifi_state", 1));
        assertTrue(NetworkStateReceiver.checkWifiTimeout());

        // Back-dating by 31 s puts the reset past 30 s; the check then returns false and clears
        // the time to 0.
        NetworkStateReceiver.wifiStateTime -= 31000;
        assertFalse(NetworkStateReceiver.checkWifiTimeout());
        assertEquals(0, NetworkStateReceiver.wifiStateTime);
    }

    @Test
    public void theBearerFollowsTheActiveNetworkAndTheMobileSubtype() throws Throwable
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each pair is {mobile subtype, expected detectBearer}.
        int[][] subtypeToBearer = {{1, 2}, {3, 3}, {13, 4}, {0, 0}};
        for (int[] c : subtypeToBearer)
        {
            shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, c[0]));
            assertEquals(c[1], NetworkStateReceiver.detectBearer(app));
        }
        // The last active network is mobile with subtype 0, yet queryBearer still reports 2.
        assertEquals(2, NetworkStateReceiver.queryBearer(app));
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals(1, NetworkStateReceiver.detectBearer(app));
        assertEquals(1, NetworkStateReceiver.queryBearer(app));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, NetworkStateReceiver.detectBearer(app));
        // With no network, detectBearer gives 0 while queryBearer gives -1.
        assertEquals(-1, NetworkStateReceiver.queryBearer(app));
        assertFalse(NetworkStateReceiver.isConnected(app));
    }

    @Test
    public void theSecondDnsServerIsReadOnlyAfterTheFirst() throws Exception
    {
        // Only the second DNS entry is present.
        systemProperties("net.dns2=192.0.2.2\n");
        connect(network(ConnectivityManager.TYPE_MOBILE, 13));
        // The bearer is still recorded for the mobile network.
        assertEquals(2, NetworkStateReceiver.bearerType);
        assertNull(NetworkStateReceiver.getDnsServer1Address());
        // Without a first server, the second one is not read either.
        assertNull(NetworkStateReceiver.getDnsServer2Address());
    }

    @Test
    public void aConnectionOrAnEnabledWifiLeavesNoPendingReset() throws Exception
    {
        // wifi_state 0 also leaves a reset pending.
        deliver(new NetworkStateReceiver(), app, new Intent("android.net.wifi.WIFI_STATE_CHANGED").putExtra("wifi_state", 0));
        assertTrue(NetworkStateReceiver.checkWifiTimeout());
        // A connection clears the pending reset.
        connect(network(ConnectivityManager.TYPE_WIFI, 0));
        assertFalse(NetworkStateReceiver.checkWifiTimeout());
        // wifi_state 3 leaves nothing pending.
        deliver(new NetworkStateReceiver(), app, new Intent("android.net.wifi.WIFI_STATE_CHANGED").putExtra("wifi_state", 3));
        assertFalse(NetworkStateReceiver.checkWifiTimeout());
    }

    @Test
    public void theAppStartRegistersTheNetworkReceiverAndTheManifestTheRevokeReceiver() throws Exception
    {
        // Sent through the application, so it only arrives if the app start registered the
        // receiver.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED").putExtra("wifi_state", 1));
        // Polls until the receiver's thread has recorded the pending reset.
        StubAccount.waitFor(NetworkStateReceiver::checkWifiTimeout);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")
                .putExtra("networkInfo", network(ConnectivityManager.TYPE_WIFI, 0)));
        StubAccount.waitFor(() -> told.size() == 1);
        assertEquals(1, logged("AnalyticsLogger", "103 event"));

        // setPackage limits the query to this app, and its first matching receiver must be the
        // revoke receiver declared in the manifest.
        Intent revoked = new Intent("com.brirevio.dataeyesdk.action.VPN_REVOKED").setPackage(app.getPackageName());
        assertEquals("com.brirevio.globe.de.util.VpnRevokeReceiver",
                app.getPackageManager().queryBroadcastReceivers(revoked, 0).get(0).activityInfo.name);
    }
}
