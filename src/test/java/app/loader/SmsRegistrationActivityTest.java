/*
 * Exercises the phone-number registration screen: first launch routing to it, prefill of the
 * country code and number from the SIM or the picker, and where submit and skip lead. Each test
 * builds a fresh activity with open(), types through enter() and reads the outcome from the next
 * started intent, the latest toast or the view state. The limiter test counts submits across
 * separate activity instances, so the count is kept outside any single screen.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;
import com.brirevio.globe.de.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmsRegistrationActivityTest
{
    private SmsRegistrationActivity open()
    {
        return Robolectric.buildActivity(SmsRegistrationActivity.class).setup().get();
    }

    /**
     * Returns the TextView's text as a plain String so it can be compared with assertEquals.
     */
    private static String text(SmsRegistrationActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Fills both fields and presses submit, so validation runs along the same path as a user's
     * tap.
     */
    private static void enter(SmsRegistrationActivity a, String cc, String number)
    {
        ((TextView) a.findViewById(R.id.countryCode)).setText(cc);
        ((TextView) a.findViewById(R.id.msisdn)).setText(number);
        a.findViewById(R.id.btnSubmit).performClick();
    }

    @Test
    public void firstLaunchLandsOnThePhoneEntry()
    {
        // With no completed signup, the welcome screen is expected to forward straight to
        // registration and close itself.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SmsRegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theSimCountryAndNumberPrefill()
    {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before open(), so the SIM values are readable when the
        // screen sets up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("SG");
        shadowOf(tm).setLine1Number("+6591234567");

        SmsRegistrationActivity a = open();

        // The ISO code SG becomes the prefix +65, and that prefix is stripped from +6591234567 to
        // leave the local part 91234567.
        assertEquals("+65", text(a, R.id.countryCode));
        assertEquals("91234567", text(a, R.id.msisdn));
    }

    @Test
    public void thePickerChangesTheCode()
    {
        SmsRegistrationActivity a = open();
        // With no SIM data the field falls back to +63.
        assertEquals("+63", text(a, R.id.countryCode));

        // The picker is shown as a dialog fragment; pending transactions and the main looper are
        // run so the dialog exists before it is fetched.
        a.findViewById(R.id.countryCode).performClick();
        a.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row for Japan is found from the key's position in the registry's countries map, so
        // the test follows that map's iteration order instead of a fixed index.
        int japan = new ArrayList<String>(CountryCodeRegistry.getInstance(a).countries.keySet()).indexOf("jp");
        assertEquals("Japan (+81)", picker.getListView().getAdapter().getItem(japan));
        shadowOf(picker).clickOnItem(japan);

        assertEquals("+81", text(a, R.id.countryCode));
    }

    @Test
    public void aValidNumberGoesOnToVerificationWithTheCodeWithoutPlus()
    {
        SmsRegistrationActivity a = open();
        // The leading plus is dropped from the code that is passed on, so +63 travels as "63",
        // while the number keeps its leading zero.
        enter(a, "+63", "09171234567");

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PhoneVerifyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("63", next.getStringExtra("cc"));
        assertEquals("09171234567", next.getStringExtra("msisdn"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aShortNumberShowsTheInvalidToastAndStays()
    {
        SmsRegistrationActivity a = open();
        // Seven digits are too short: the toast shows, nothing starts and the screen stays open.
        enter(a, "+63", "0917123");

        assertEquals(a.getString(R.string.reg_sms_phone_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void pastTheLimiterTheNoticeShowsAndSubmitIsDisabled()
    {
        // Each of the first LIMIT submits still opens verification, even though each comes from a
        // new activity.
        for (int i = 0; i < AccountManager.Limiter.LIMIT; i++)
        {
            SmsRegistrationActivity a = open();
            enter(a, "+63", "9171234567");
            assertEquals(PhoneVerifyActivity.class.getName(),
                    shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        SmsRegistrationActivity a = open();
        // The notice is hidden on open and appears only once a submit is refused.
        assertEquals(View.GONE, a.findViewById(R.id.exceededNotice).getVisibility());
        enter(a, "+63", "9171234567");

        assertEquals(View.VISIBLE, a.findViewById(R.id.exceededNotice).getVisibility());
        assertFalse(a.findViewById(R.id.btnSubmit).isEnabled());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void skipReachesHomeWithoutCompletingSignup()
    {
        SmsRegistrationActivity a = open();
        // Skip goes to the main screen but leaves signup_completed false, so registration is not
        // marked as done.
        a.findViewById(R.id.skip).performClick();

        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("signup_completed", false));
    }
}
