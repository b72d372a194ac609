/*
 * Drives the phone verification screen under Robolectric against a stub account, reading the
 * verification codes from what the SMS gateway prints to standard output. The setup swaps
 * System.out for an in-memory buffer before the stub syncs, so every SMS line lands in gateway.
 * The teardown stops the stub and restores the real stream. Each test opens the screen with a
 * number and country code, waits until the expected number of SMS lines has appeared, then types a
 * code and clicks verify. It then checks the resend countdown, the signup flag or the next
 * activity launched.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;
import com.brirevio.globe.de.WelcomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerifyActivityTest
{
    /**
     * Each match is one delivered SMS, with group 1 holding its six-digit code; the number in the
     * pattern has to stay in step with the msisdn and cc extras that open() passes.
     */
    private static final Pattern SMS = Pattern.compile("SMS to \\+639171234567: your code is (\\d{6})");

    private StubAccount account;
    private PrintStream stdout;
    /**
     * Collects everything printed during a test; the PrintStream wrapping it autoflushes, so each
     * SMS line is visible to the polling in smsCode as soon as it is printed.
     */
    private final ByteArrayOutputStream gateway = new ByteArrayOutputStream();
    private Application app;

    @Before
    public void startServer() throws Exception
    {
        stdout = System.out;
        // Redirected before the stub account syncs, so any SMS the stub prints from then on goes
        // into the buffer rather than the console.
        System.setOut(new PrintStream(gateway, true));
        account = new StubAccount().sync();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer()
    {
        account.stop();
        System.setOut(stdout);
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), running queued main-looper tasks between
     * tries so callbacks posted by background work reach the activity; fails the test if the
     * condition never becomes true.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private PhoneVerifyActivity open()
    {
        Intent intent = new Intent(app, PhoneVerifyActivity.class).putExtra("msisdn", "09171234567").putExtra("cc", "63");
        return Robolectric.buildActivity(PhoneVerifyActivity.class, intent).setup().get();
    }

    /** The codes the SMS gateway has delivered so far, the last one first. */
    private String smsCode(int count) throws InterruptedException
    {
        // A one-element array lets the lambda hand the last code it matched back out to the
        // caller.
        String[] last = new String[1];
        waitFor(() -> {
            Matcher m = SMS.matcher(gateway.toString());
            int n = 0;
            while (m.find())
            {
                n++;
                last[0] = m.group(1);
            }
            // Requires exactly count lines, not at least, so an unexpected extra SMS also makes
            // the wait fail.
            return n == count;
        });
        return last[0];
    }

    private void type(PhoneVerifyActivity a, String code)
    {
        ((TextView) a.findViewById(R.id.code)).setText(code);
        a.findViewById(R.id.btnVerify).performClick();
    }

    @Test
    public void theResendCountdownEndsWithResendEnabled() throws Exception
    {
        PhoneVerifyActivity a = open();
        smsCode(1);
        // Advancing the clock by one second puts the countdown below 60, so the label must read 5x
        // seconds while the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(a.resendText.isEnabled());
        assertTrue(a.resendText.getText().toString().matches("Resend code in 5\\d s"));

        // Sixty more seconds carries the countdown past its end, re-enabling the label as a resend
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(a.resendText.isEnabled());
        assertEquals(a.getString(R.string.reg_sms_resend), a.resendText.getText().toString());

        // Resend sends a new code and counts down again.
        a.resendText.performClick();
        // Waiting for a second SMS line confirms that the resend reached the gateway before
        // checking that the countdown restarted.
        smsCode(2);
        assertFalse(a.resendText.isEnabled());
    }

    @Test
    public void theRightCodeCompletesSignupAndTheNextLaunchGoesHomeWithTheLinkType() throws Exception
    {
        PhoneVerifyActivity a = open();
        type(a, smsCode(1));
        // Verification completes asynchronously, so the activity finishing is the signal that it
        // succeeded.
        waitFor(a::isFinishing);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("signup_completed", false));
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A later launch through a view link goes straight to MainActivity once signup is
        // recorded, carrying the link type n.spin for the spinwheel path.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://globe.example/spinwheel"));
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, link).setup().get();
        Intent home = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("n.spin", home.getStringExtra("notif.type"));
    }

    @Test
    public void aWrongCodeSaysSoAndStays() throws Exception
    {
        PhoneVerifyActivity a = open();
        String code = smsCode(1);
        // Adding one and wrapping modulo a million always gives a different six-digit code, e.g.
        // 123456 becomes 123457 and 999999 becomes 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
        type(a, wrong);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(a.getString(R.string.reg_sms_code_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("signup_completed", false));
        // The verify button is enabled again, so the user can retry.
        assertTrue(a.findViewById(R.id.btnVerify).isEnabled());
    }
}
