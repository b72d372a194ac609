/*
 * Robolectric tests for NotificationHelper. Each test calls a show method, then reads the posted
 * notification back from the shadow NotificationManager by id and checks its text and the extras
 * of its content intent. The posted helper holds these shared checks and returns the saved intent
 * so callers can check further extras. The last test puts several pieces together to drive the
 * location offer notifications through CellOfferMonitor: a stub server sync, granted permissions
 * and shadow telephony cell changes. It ends by stopping the watching from a second thread.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.brirevio.dataeyesdk.DataEyeVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;

import o.\u0262;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest
{
    /**
     * Robolectric's application for the current test; setUp refreshes both fields before every
     * test, so no test reads another test's shadow state.
     */
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // The shadow of this manager records every notify call, which is how posted() finds
        // notifications without a status bar.
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification with this id, its launch intent of this type; returns the intent. */
    private Intent posted(int id, String type, String text)
    {
        // getNotification returns null when nothing was posted under this id, so assertNotNull
        // fails clearly instead of throwing on the extras below.
        Notification n = shadowOf(nm).getNotification(id);
        assertNotNull(n);
        assertEquals(text, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent; its shadow keeps the Intent it was built from, so
        // the launch extras can be read directly.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // Every helper tags its intent with a notif.type string; OfferListTest feeds these same
        // types back into MainActivity.
        assertEquals(type, intent.getStringExtra("notif.type"));
        return intent;
    }

    @Test
    public void eachNotificationPostsWithItsIdAndExtras()
    {
        // Id 21 comes from the caller; the type comes out as n.gcm and the passed value travels in
        // notif.value.
        NotificationHelper.showTypedNotification(app, "Title", "Text", "v1", 21, null);
        assertEquals("v1", posted(21, "n.gcm", "Text").getStringExtra("notif.value"));
        // The default notification takes no id and lands on 13.
        NotificationHelper.showDefaultNotification(app, "Default", "Default", "v2");
        assertEquals("v2", posted(13, "n.gcm", "Default").getStringExtra("notif.value"));
        // New offers post under id 8 and also store the count, here 4, in default preferences
        // under OfferStore.KEY_NEW_OFFERS.
        NotificationHelper.showNewOffersNotification(app, 4);
        posted(8, "n.offer", app.getString(com.brirevio.globe.de.R.string.notification_new_offers_detail));
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(app).getInt(OfferStore.KEY_NEW_OFFERS, 0));
        // The carrier change notification reuses id 8, so it replaces the new offers one, and
        // posted() then sees the carrier text and type.
        NotificationHelper.showCarrierChangeNotification(app);
        posted(8, "n.carrier", app.getString(com.brirevio.globe.de.R.string.notification_carrier_change_msg));
        // Both location offer calls use id 15, so the second replaces the first and the value
        // extra follows the latest offer name.
        NotificationHelper.showLocationOfferNotification(app, "Video day pass");
        assertEquals("Video day pass", posted(15, "n.showoffer", app.getString(com.brirevio.globe.de.R.string.notif_location_offer_desc)).getStringExtra("notif.value"));
        NotificationHelper.showLocationOfferNotification(app, "Music 7 days");
        assertEquals("Music 7 days", posted(15, "n.showoffer", app.getString(com.brirevio.globe.de.R.string.notif_location_offer_desc)).getStringExtra("notif.value"));
        // This method takes a service as its context, so a created DataEyeVpnService is built
        // rather than passing the application.
        DataEyeVpnService service = Robolectric.buildService(DataEyeVpnService.class).create().get();
        NotificationHelper.showPurchaseEndedNotification(service, "Music 7 days", "1 Jan");
        // The text is built from the passed date, and the offer name travels in the pe extra
        // instead of notif.value.
        assertEquals("Music 7 days", posted(11, "n.pe", "Your offer bought on 1 Jan has ended.").getStringExtra("pe"));
        // The time sync notification posts under id 7.
        NotificationHelper.showTimeSyncNotification(app);
        posted(7, "n.timesync", app.getString(com.brirevio.globe.de.R.string.notification_time_out_of_sync_msg));
    }

    @Test
    public void theMessageComesOncePerTwelveHoursUnlessForced()
    {
        // Forced, the message posts under id 6 and starts the twelve hour window named by the
        // test.
        NotificationHelper.showMessageNotification(app, "Hello", "v", true);
        assertEquals("v", posted(6, "n.msg", "Hello").getStringExtra("notif.value"));
        // Clearing the shadow manager makes a null lookup below mean that nothing new was posted,
        // rather than that the old one remained.
        nm.cancelAll();
        // Not forced and inside the window, so nothing is posted.
        NotificationHelper.showMessageNotification(app, "Again", "v", false);
        assertNull(shadowOf(nm).getNotification(6));
        // Forcing ignores the window.
        NotificationHelper.showMessageNotification(app, "Forced", "v", true);
        posted(6, "n.msg", "Forced");
    }

    @Test
    public void aLocationOfferCellPostsItsNotificationOncePerHalfHourAndLeavingCancelsIt() throws Exception
    {
        // Port 0 lets the stub server pick a free port, and the URL written below points the sync
        // at it. The server stops once the account is synced, so the monitor works from stored
        // offers.
        StubServer server = StubServer.start(0, new File("stubs/data/account.json"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
        // get() blocks until the refresh finishes, so the offers are stored before any cell
        // changes.
        SyncManager.refresh().get();
        server.stop();
        // Reading the cell location needs these permissions, which the shadow application grants.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty list makes the shadow subscription manager report no active subscription.
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfoList(Collections.emptyList());
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ReflectionHelpers.setStaticField(\u0262.class, "instance", null);

        \u0262 monitor = \u0262.\u02ca(app);
        monitor.\u02c8();
        // Watching starts asynchronously, so the test polls CellOfferMonitor's static listening
        // flag before moving to any cell; otherwise the first change could be missed.
        NetworkStateReceiverTest.await(() -> ReflectionHelpers.<Boolean>getStaticField(CellOfferMonitor.class, "listening"));

        // Entering cell 1234/5678 posts the Video day pass location offer under id 15 and logs
        // exactly one analytics event.
        shadowOf(tm).setCellLocation(cell(1234, 5678));
        assertEquals("Video day pass", posted(15, "n.showoffer", app.getString(com.brirevio.globe.de.R.string.notif_location_offer_desc))
                .getStringExtra("notif.value"));
        assertEquals(1, NetworkStateReceiverTest.logged("AnalyticsLogger", "1 event 1"));
        // Moving to another cell cancels notification 15.
        shadowOf(tm).setCellLocation(cell(1234, 9999));
        assertNull(shadowOf(nm).getNotification(15));
        // Returning at once posts nothing, because the offer was triggered less than half an hour
        // ago.
        shadowOf(tm).setCellLocation(cell(1234, 5678));
        assertNull(shadowOf(nm).getNotification(15));

        // lastTriggeredTimes maps an offer name to its last trigger time in milliseconds.
        // Backdating it by 31 minutes puts it just past the 30 minute limit, so the next entry
        // posts again.
        HashMap<String, Long> times = ReflectionHelpers.getStaticField(CellOfferMonitor.class, "lastTriggeredTimes");
        times.put("Video day pass", System.currentTimeMillis() - 31 * 60 * 1000);
        // The test leaves and re-enters the cell, because only a change into the cell triggers the
        // offer.
        shadowOf(tm).setCellLocation(cell(1234, 9999));
        shadowOf(tm).setCellLocation(cell(1234, 5678));
        assertNotNull(shadowOf(nm).getNotification(15));

        monitor.\u1427();
        // Waiting for the flag to drop before restarting keeps the next await from passing on the
        // old state.
        NetworkStateReceiverTest.await(() -> !ReflectionHelpers.<Boolean>getStaticField(CellOfferMonitor.class, "listening"));

        // A stop from another thread than the watching one returns and ends the watching.
        monitor.\u02c8();
        NetworkStateReceiverTest.await(() -> ReflectionHelpers.<Boolean>getStaticField(CellOfferMonitor.class, "listening"));
        // setListening(app, false) runs on a fresh thread; the timed join and the isAlive check
        // prove that the call returns rather than blocks.
        Thread stop = new Thread(() -> CellOfferMonitor.setListening(app, false));
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
        // The monitor's watcher thread must also end within five seconds, showing the stop reached
        // it.
        Thread watcher = ReflectionHelpers.getField(monitor, "watcher");
        watcher.join(5000);
        assertFalse(watcher.isAlive());
    }

    /**
     * Builds a GSM cell location from a location area code and a cell id, for the shadow
     * TelephonyManager.
     */
    private static GsmCellLocation cell(int lac, int cid)
    {
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        return location;
    }
}
