/*
 * Takes the diagnostics preference through three states: VPN off, VPN on but offline, and a full
 * run. AsyncTask work goes into the pending field instead of running, so the test decides when the
 * run happens and can check that offline runs queue nothing.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.widget.TextView;

import com.brirevio.dataeyesdk.DataEyeVpnService;
import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsFragmentTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last task handed to the AsyncTask executor. It stays null until a diagnostics run
     * actually starts.
     */
    private Runnable pending;

    /** Clicks "Run diagnostics" and gives the dialog it shows. */
    private static Dialog run(DebugSettingsFragment fragment)
    {
        Preference diagnostic = fragment.findPreference("pref_diagnostic");
        // The click listener must report the click as handled.
        assertTrue(diagnostic.getOnPreferenceClickListener().onPreferenceClick(diagnostic));
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(R.id.dlgMessage)).getText().toString();
    }

    @Test
    public void diagnosticsWithTheVpnOffOfflineAndARun() throws Exception
    {
        AppFixtures.account();
        // Tasks are stored instead of executed, so nothing runs until pending.run() is called.
        ShadowPausedAsyncTask.overrideExecutor(r -> pending = r);
        DebugSettingsFragment fragment = (DebugSettingsFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getFragmentManager().findFragmentById(R.id.debugSettingsFragment);
        // The logcat preference must not appear on this screen.
        assertNull(fragment.findPreference("pref_logcat_debug"));
        // With the VPN not started, the dialog asks for it to be started.
        assertEquals(app.getString(R.string.start_service_for_diagnostics), message(run(fragment)));

        ((VpnManager) ServiceLocator.getInstance(app).getService(3)).controller.start();
        // Starting the controller queues a service start. Building that service from the queued
        // intent and calling startCommand brings the VPN up.
        ServiceController<DataEyeVpnService> service =
                Robolectric.buildService(DataEyeVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the result reports no connection and no task is queued.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.diag_result_problem_no_connection), message(run(fragment)));
        assertNull(pending);

        shadowOf(cm).setActiveNetworkInfo(online);
        ProgressDialog progress = (ProgressDialog) run(fragment);
        // Running the captured task on this thread and then draining the main looper delivers its
        // result to the UI, which closes the progress dialog.
        pending.run();
        AppFixtures.idle();
        assertFalse(progress.isShowing());
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.diag_result_problem_none), message(result));
        // The result dialog cannot be closed by touching outside it.
        assertFalse(shadowOf(result).isCancelableOnTouchOutside());

        // Cancel closes the progress of a run.
        progress = (ProgressDialog) run(fragment);
        // The negative button of the progress dialog cancels the run and closes the dialog.
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        AppFixtures.idle();
        assertFalse(progress.isShowing());
        // Stops the VPN service started above.
        service.destroy();
    }
}
