package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.brirevio.dataeyesdk.DataEyeVpnService;
import com.brirevio.dataeyesdk.VpnManager;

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
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DataEyeVpnService> service;
    private Switch vpnSwitch;
    private ExpandState page;

    @Before
    public void open()
    {
        ExpandState.toggleInProgress = false;
        page = AppFixtures.show(Robolectric.setupActivity(Activity.class), new ExpandState());
        vpnSwitch = ExpandState.vpnSwitch;
    }

    @After
    public void stopService()
    {
        if (service != null) service.destroy();
    }

    /** Runs the start or stop the switch asked for, then lets the switch settle. */
    private void runServiceAndSettle()
    {
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(DataEyeVpnService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void turnOn()
    {
        vpnSwitch.setChecked(true);
        assertFalse(vpnSwitch.isEnabled());
        runServiceAndSettle();
        assertTrue(VpnManager.isRunning());
        assertTrue(vpnSwitch.isEnabled());
    }

    @Test
    public void theSwitchStartsAndStopsTheVpn() throws Exception
    {
        assertFalse(vpnSwitch.isChecked());
        assertFalse(ExpandState.access$3900(page));
        turnOn();
        assertTrue(ExpandState.serviceUsed);
        for (int i = 0; i < 50 && !PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lf.de.service_used", false); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lf.de.service_used", false));

        vpnSwitch.setChecked(false);
        assertNull(ShadowDialog.getLatestDialog());
        runServiceAndSettle();
        assertFalse(VpnManager.isRunning());
        assertFalse(vpnSwitch.isChecked());
        assertTrue(vpnSwitch.isEnabled());
    }

    @Test
    public void turningOffWithAnActivePurchaseAsksFirst() throws Exception
    {
        AppFixtures.account();
        assertTrue(ExpandState.access$3900(page));
        turnOn();

        // Keep on: the VPN stays on and the switch shows it again.
        vpnSwitch.setChecked(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(vpnSwitch.isChecked());
        assertTrue(vpnSwitch.isEnabled());
        assertTrue(VpnManager.isRunning());

        // Turn off: the VPN stops.
        vpnSwitch.setChecked(false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppFixtures.idle();
        runServiceAndSettle();
        assertFalse(VpnManager.isRunning());
        assertFalse(vpnSwitch.isChecked());
        assertEquals(true, vpnSwitch.isEnabled());
    }
}
