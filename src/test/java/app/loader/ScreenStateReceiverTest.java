/*
 * Follows ScreenStateReceiver through screen-off, screen-on and shutdown broadcasts in a single
 * run. It watches three effects: the paused flag in SyncManager, the static listening flag in
 * CellOfferMonitor, and the messages logged under the AnalyticsLogger tag. The broadcasts are
 * handled off the test thread, so every check goes through StubAccount.waitFor. Phone-state and
 * location permissions and an empty subscription list are set before any broadcast is sent.
 */
package app.loader;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenStateReceiverTest {
    private StubAccount account;

    @After
    public void tearDown() {
        account.stop();
    }

    private static boolean watchingCells() {
        // Reads the private static flag by reflection, so the field name here must match the one
        // in CellOfferMonitor.
        return ReflectionHelpers.<Boolean>getStaticField(CellOfferMonitor.class, "listening");
    }

    private static List<String> reports() {
        List<String> reports = new ArrayList<>();
        // Keeps only the message of each AnalyticsLogger entry, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsLogger")) reports.add(item.msg);
        return reports;
    }

    @Test
    public void screenOnRefreshesAndWatchesScreenOffReportsAndStopsShutdownReports57ThenTrue() throws Exception {
        account = new StubAccount().offer("1", "One", 1).sync();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfoList(Collections.emptyList());
        ScreenStateReceiver.isScreenOn(app); // the first call reads the PowerManager

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        StubAccount.waitFor(() -> reports().contains("0 screen_off") && !ScreenStateReceiver.isScreenOn(app)
                && ReflectionHelpers.<Boolean>getStaticField(SyncManager.class, "paused"));
        // While the sync is paused, refresh completes with false instead of reaching the server.
        assertFalse("the sync pauses while the screen is off", SyncManager.refresh().get());

        // Offer 2 is added on the server after the pause, so it can only reach the store through
        // the refresh that screen-on triggers.
        account.server.data.getJSONArray("offers").put(new JSONObject().put("id", "2").put("name", "Two"));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        StubAccount.waitFor(() -> ScreenStateReceiver.isScreenOn(app) && account.store().getOffer("2") != null);
        StubAccount.waitFor(ScreenStateReceiverTest::watchingCells);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        StubAccount.waitFor(() -> !watchingCells());

        // Clearing the log first lets the size check count only the shutdown's reports, expected
        // as 57 event followed by 0 shutdown.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        StubAccount.waitFor(() -> reports().size() == 2);
        assertEquals("57 event", reports().get(0));
        assertEquals("0 shutdown", reports().get(1));

        // Two events in quick succession are each handled once.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        StubAccount.waitFor(() -> reports().contains("0 screen_off") && reports().contains("0 shutdown"));
        // Even with the two broadcasts back to back, the 57 event report appears only once.
        assertEquals(1, Collections.frequency(reports(), "57 event"));
    }
}
