package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.Switch;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    private final VpnManager vpn = (VpnManager) ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getService(3);

    private Activity open()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AppFixtures.show(activity, new SettingsFragment());
        return activity;
    }

    @Test
    public void blockAllAndUnblockAllChangeEveryAppAndCloseTheScreen()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BasicService music = AppFixtures.install("com.example.music", 10101, "Music", false);
        BasicService phone = AppFixtures.install("com.android.phone", 10001, "Phone", true);

        Activity activity = open();
        activity.findViewById(R.id.btnBlockAll).performClick();
        assertEquals("Blocking all apps…", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        AppFixtures.idle();
        assertTrue(music.isBlocked() && phone.isBlocked());
        assertTrue(vpn.serviceRules.isBlocked(10101) && vpn.serviceRules.isBlocked(10001));

        activity = open();
        activity.findViewById(R.id.btnUnblockAll).performClick();
        AppFixtures.idle();
        assertEquals("Unblocking all apps…", ShadowToast.getTextOfLatestToast());
        assertFalse(music.isBlocked() || phone.isBlocked());
        assertFalse(vpn.serviceRules.isBlocked(10101));
    }

    @Test
    public void theBlockingSwitchTurnsBlockingOffAndOn()
    {
        AppFixtures.install("com.example.music", 10101, "Music", false).block();
        Switch blocking = (Switch) open().findViewById(R.id.switchBlocking);
        assertTrue(blocking.isChecked());
        assertTrue(vpn.serviceRules.isBlocked(10101));

        blocking.setChecked(false);
        assertFalse(vpn.isBlocking());
        assertFalse(vpn.serviceRules.isBlocked(10101));
        assertFalse(((Switch) open().findViewById(R.id.switchBlocking)).isChecked());

        blocking.setChecked(true);
        assertTrue(vpn.serviceRules.isBlocked(10101));
    }

    @Test
    public void theMonthStartIsStoredAsTheZeroBasedPosition()
    {
        Spinner monthStart = (Spinner) open().findViewById(R.id.spinnerMonthStart);
        assertEquals("1", monthStart.getSelectedItem());
        monthStart.setSelection(14);
        AppFixtures.idle();
        assertEquals("15", monthStart.getSelectedItem());
        assertEquals(14, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("lf.de.month_start", -1));
        assertEquals("15", ((Spinner) open().findViewById(R.id.spinnerMonthStart)).getSelectedItem());
    }
}
