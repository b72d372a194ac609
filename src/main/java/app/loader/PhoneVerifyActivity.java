/*
 * Verifies a phone number by SMS code during sign-up. onCreate builds the full number from the
 * extras and calls sendCode at once; sendCode restarts the ResendTimer and asks the server, on a
 * worker thread, to send a code. verify sends the number and the typed code on a worker thread and
 * hands the answer to onVerified on the UI thread. The answer is null when none came. A true
 * answer stores signup_completed and opens MainActivity.
 */
package app.loader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;

import org.json.JSONObject;

/**
 * Has the server send a code by SMS to the number of the entry screen (extras "msisdn", the raw
 * input, and "cc", the country code without +), checks the typed code with the server and on
 * success marks sign-up completed and opens the home screen. ResendTimer enables "resend" after
 * 60 s.
 */
public class PhoneVerifyActivity extends Activity
{
    /**
     * Tapping it calls sendCode, and sendCode disables it while a resend countdown runs.
     */
    TextView resendText;

    private EditText codeInput;
    private Button btnVerify;
    /**
     * The text colors the resend view had at start; every send restores them as its waiting look.
     */
    private ColorStateList waitingColors;
    private ResendTimer timer;
    private String number;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_phone_verify);

        // The full number as the entry screen built it: the code, then the input without one leading zero.
        String msisdn = getIntent().getStringExtra("msisdn");
        // Only one leading zero is dropped: with cc "49" and input "012" the number becomes
        // "4912".
        if (msisdn.startsWith("0")) msisdn = msisdn.substring(1);
        number = getIntent().getStringExtra("cc") + msisdn;

        ((TextView) findViewById(R.id.verifyNumber)).setText("+" + number);
        codeInput = (EditText) findViewById(R.id.code);
        btnVerify = (Button) findViewById(R.id.btnVerify);
        resendText = (TextView) findViewById(R.id.resend);
        waitingColors = resendText.getTextColors();

        btnVerify.setOnClickListener(v -> verify());
        resendText.setOnClickListener(v -> sendCode());
        sendCode();
    }

    protected void onDestroy()
    {
        // Stops the countdown so it does not keep working on a destroyed screen.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /** Asks the server to send a code and starts the resend countdown. */
    void sendCode()
    {
        resendText.setEnabled(false);
        resendText.setTextColor(waitingColors);
        // Cancels any running countdown first, so repeated sends never leave two timers running.
        if (timer != null) timer.cancel();
        timer = new ResendTimer(this);
        timer.start();

        new Thread(() -> {
            try
            {
                // The server's reply is not read. Only an exception counts as failure, and then a
                // toast is posted to the UI thread.
                SyncManager.post("/signup/send", new JSONObject().put("msisdn", number));
            }
            catch (Exception e)
            {
                runOnUiThread(() -> Toast.makeText(this, R.string.reg_sms_no_server, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    void verify()
    {
        final String code = codeInput.getText().toString().trim();
        // Disabled until an answer comes, so the same code is not sent twice. onVerified enables
        // it again in every case.
        btnVerify.setEnabled(false);

        new Thread(() -> {
            // There are three outcomes: null for no answer, true for a right code and false
            // otherwise. optBoolean also gives false when the key is missing.
            Boolean verified = null;
            try
            {
                verified = SyncManager.post("/signup/verify",
                        new JSONObject().put("msisdn", number).put("code", code)).optBoolean("verified");
            }
            catch (Exception e)
            {
                // no answer: verified stays null
            }
            final Boolean result = verified;
            runOnUiThread(() -> onVerified(result));
        }).start();
    }

    private void onVerified(Boolean verified)
    {
        btnVerify.setEnabled(true);
        if (verified == null)
        {
            Toast.makeText(this, R.string.reg_sms_no_server, Toast.LENGTH_LONG).show();
        }
        else if (verified)
        {
            // apply updates the in-memory preferences at once, so the home screen started next
            // already sees the flag.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("signup_completed", true).apply();
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else
        {
            Toast.makeText(this, R.string.reg_sms_code_wrong, Toast.LENGTH_LONG).show();
        }
    }
}
