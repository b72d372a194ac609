package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.widget.TextView;

import com.brirevio.dataeyesdk.DataEyeVpnService;
import com.brirevio.dataeyesdk.VpnManager;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsFragmentTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DataEyeVpnService> service;
    private Runnable pending;
    private DebugSettingsFragment fragment;

    @Before
    public void open() throws Exception
    {
        AppFixtures.account();
        ShadowPausedAsyncTask.overrideExecutor(r -> pending = r);
        fragment = AppFixtures.show(Robolectric.setupActivity(Activity.class), new DebugSettingsFragment());
        assertNull(fragment.findPreference("pref_logcat_debug"));
    }

    @After
    public void stopService()
    {
        if (service != null) service.destroy();
    }

    private Dialog runDiagnostics()
    {
        Preference diagnostic = fragment.findPreference("pref_diagnostic");
        assertTrue(diagnostic.getOnPreferenceClickListener().onPreferenceClick(diagnostic));
        return ShadowDialog.getLatestDialog();
    }

    private String message(Dialog dialog)
    {
        return ((TextView) dialog.findViewById(R.id.dlgMessage)).getText().toString();
    }

    private void startVpn()
    {
        ((VpnManager) ServiceLocator.getInstance(app).getService(3)).controller.start();
        service = Robolectric.buildService(DataEyeVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void withTheVpnOffItAsksToStartIt()
    {
        Dialog dialog = runDiagnostics();
        assertEquals(app.getString(R.string.start_service_for_diagnostics), message(dialog));
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertNull(pending);
    }

    @Test
    public void offlineItSaysSoAndARunShowsItsResult()
    {
        startVpn();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.diag_result_problem_no_connection), message(runDiagnostics()));
        assertNull(pending);

        shadowOf(cm).setActiveNetworkInfo(online);
        ProgressDialog progress = (ProgressDialog) runDiagnostics();
        assertTrue(progress.isShowing());
        pending.run();
        AppFixtures.idle();
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.diag_result_problem_none), message(ShadowDialog.getLatestDialog()));

        // Cancel closes the progress of a run.
        progress = (ProgressDialog) runDiagnostics();
        progress.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        AppFixtures.idle();
        assertFalse(progress.isShowing());
    }
}
