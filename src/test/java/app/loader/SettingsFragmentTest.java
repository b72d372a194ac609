/*
 * Drives the settings screen and checks that its bulk block and unblock buttons, the blocking
 * switch and the month-start spinner act on the installed app services and are persisted. The
 * tests reopen the screen through open() to show that a change outlives the view that made it.
 * AppFixtures.idle() is called before any check on work that finishes after the click returns.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.Switch;

import com.brirevio.globe.de.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest
{
    /**
     * Builds a new SettingsActivity through create, start and resume, so each call reads the
     * stored state again.
     */
    private static Activity open()
    {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void blockAllAndUnblockAllChangeEveryAppAndCloseTheScreen()
    {
        // Paused AsyncTasks run inline on the calling thread, so the blocking work queued by the
        // buttons is done once AppFixtures.idle() drains the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BasicService music = AppFixtures.install("com.example.music", 10101, "Music", false);
        BasicService phone = AppFixtures.install("com.android.phone", 10001, "Phone", true);
        Activity activity = open();
        // The click shows the toast and finishes the activity before the blocking completes, which
        // is why both services are checked only after idle.
        activity.findViewById(R.id.btnBlockAll).performClick();
        assertEquals("Blocking all apps…", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        AppFixtures.idle();
        assertTrue(music.isBlocked() && phone.isBlocked());

        // A second instance is opened because the first one is already finishing.
        open().findViewById(R.id.btnUnblockAll).performClick();
        AppFixtures.idle();
        assertFalse(music.isBlocked() || phone.isBlocked());
    }

    @Test
    public void theBlockingSwitchAndTheMonthStartAreKept()
    {
        AppFixtures.install("com.example.music", 10101, "Music", false).block();
        Activity activity = open();
        // The fragment is fetched to reach the per-uid rules that sit behind the switch.
        SettingsFragment fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settingsFragment);
        Switch blocking = (Switch) activity.findViewById(R.id.switchBlocking);
        // The switch starts checked because the music app was blocked before the screen opened.
        assertTrue(blocking.isChecked());
        blocking.setChecked(false);
        assertFalse(fragment.blocker.manager.serviceRules.isBlocked(10101));
        // A freshly opened screen also shows the switch off, so the state is stored and not only
        // held in this view.
        assertFalse(((Switch) open().findViewById(R.id.switchBlocking)).isChecked());
        blocking.setChecked(true);
        assertTrue(fragment.blocker.manager.serviceRules.isBlocked(10101));

        // The month start is stored as the 0-based position.
        Spinner monthStart = (Spinner) activity.findViewById(R.id.spinnerMonthStart);
        assertEquals("1", monthStart.getSelectedItem());
        // Position 14 shows the label "15" and is stored as 14 under lf.de.month_start; the -1
        // default would mean the key was never written.
        monthStart.setSelection(14);
        AppFixtures.idle();
        assertEquals(14, (int) Prefs.get("lf.de.month_start", -1, Integer.class));
        assertEquals("15", ((Spinner) open().findViewById(R.id.spinnerMonthStart)).getSelectedItem());
    }
}
