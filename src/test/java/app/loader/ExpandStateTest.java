/*
 * Robolectric tests for the VPN page's on/off switch. Each test opens the home activity, moves to
 * the VPN tab and flips the switch. It then runs the service start or stop that the switch queued
 * through one ServiceController and checks that the switch stays disabled until a settle period
 * passes. Setup resets the static ExpandState.toggleInProgress and reads the static
 * ExpandState.vpnSwitch, so tests in the same JVM can't affect each other through them. The second
 * test adds an account with an active purchase, so turning off first shows a confirmation dialog.
 */
package app.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.brirevio.dataeyesdk.DataEyeVpnService;
import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExpandStateTest
{
    /**
     * The application's shadow holds the started-service queue that the switch's requests are read
     * from, and it owns the default preferences checked below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built by the first runServiceAndSettle and reused for the later stop, so the start and the
     * stop reach the same service instance.
     */
    private ServiceController<DataEyeVpnService> service;
    private ExpandState page;
    private Switch vpnSwitch;

    @Before
    public void open() throws Exception
    {
        // The flag is static and outlives a test, so a toggle left in progress by an earlier test
        // would otherwise leave this page's switch locked.
        ExpandState.toggleInProgress = false;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tabVpn).performClick();
        page = (ExpandState) home.getFragmentManager().findFragmentById(R.id.vpnPage);
        StubAccount.waitFor(() -> !home.refreshLayout.isRefreshing()); // the home screen's opening sync has ended
        // The switch is taken from a static field rather than from the page's view tree.
        vpnSwitch = ExpandState.vpnSwitch;
        // After this, the next started service can only be one the switch requested.
        shadowOf(app).clearStartedServices(); // the app start's own service
    }

    @After
    public void stopService()
    {
        // Null when a test ended before any start was run.
        if (service != null) service.destroy();
    }

    /** Runs the start or stop that the switch asked for; the switch is enabled once it settles. */
    private void runServiceAndSettle(boolean running)
    {
        // Idles first, so the intent the switch queued is the next started service taken here.
        AppFixtures.idle();
        Intent intent = shadowOf(app).getNextStartedService();
        // Created only once, so a stop is delivered to the service that was started earlier.
        if (service == null) service = Robolectric.buildService(DataEyeVpnService.class, intent).create();
        // Flags 0 and start id 1; the same path serves both start and stop intents.
        service.withIntent(intent).startCommand(0, 1);
        // Right after the command the switch is still disabled, because the toggle keeps it locked
        // until it settles.
        assertFalse(vpnSwitch.isEnabled());
        // Half a second of main-looper time is enough for a normal settle, well short of the 10 s
        // settle wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(vpnSwitch.isEnabled());
        // The VPN state and the switch's checked state must both match the requested state.
        assertTrue(VpnManager.isRunning() == running && vpnSwitch.isChecked() == running);
    }

    @Test
    public void theSwitchStartsAndStopsTheVpn() throws Exception
    {
        // With no account fixture, turning off needs no confirmation.
        assertFalse(ExpandState.stopNeedsConfirmation(page));
        vpnSwitch.setChecked(true);
        runServiceAndSettle(true);
        // Polls at most 50 times with a 20 ms gap, about one second, because the flag can be
        // written after the switch has settled.
        for (int i = 0; i < 50 && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lf.de.service_used", false); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lf.de.service_used", false));

        vpnSwitch.setChecked(false);
        // Without an active purchase, no dialog is shown and the stop intent is queued at once.
        assertNull(ShadowDialog.getLatestDialog());
        runServiceAndSettle(false);
    }

    @Test
    public void turningOffWithAnActivePurchaseAsksFirst() throws Exception
    {
        // Provides the active purchase that makes stopNeedsConfirmation true.
        AppFixtures.account();
        assertTrue(ExpandState.stopNeedsConfirmation(page));
        vpnSwitch.setChecked(true);
        runServiceAndSettle(true);

        // Keep on: nothing is stopped and the switch shows the VPN on again.
        vpnSwitch.setChecked(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button keeps the VPN on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No stop intent was queued.
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(vpnSwitch.isChecked() && vpnSwitch.isEnabled() && VpnManager.isRunning());

        // Turn off, answered after the switch's settle wait (10 s) has run out.
        vpnSwitch.setChecked(false);
        // Moves the clock 11 s ahead, past the 10 s settle wait, so the stop must still go through
        // when the answer comes late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runServiceAndSettle(false);
    }
}
