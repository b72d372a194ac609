/*
 * Screen for entering a phone number. It prefills the country code and number from the launching
 * intent or, failing that, from the SIM and its country. It then attaches click handlers to the
 * number field, country picker, submit button and skip link. isValidMsisdn is a separate static
 * check on a number string.
 */
package app.loader;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirevio.globe.de.R;

public class SmsRegistrationActivity extends Activity
{
    private final String tag;
    private final String defaultCountryName;
    private final String defaultCountryIso;
    private final String defaultCountryCode;
    private final int minMsisdnLength;
    private final int maxMsisdnLength;

    public SmsRegistrationActivity()
    {
        tag = "SmsRegistrationActivity";

        defaultCountryName = "Philippines";
        defaultCountryIso = "ph";
        defaultCountryCode = "+63";

        // For the default country this gives 10 + "+63".length() - 1 = 12; the minimum and maximum
        // are equal.
        minMsisdnLength = 10 + defaultCountryCode.length() - "+".length();
        maxMsisdnLength = 10 + defaultCountryCode.length() - "+".length();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sms_registration);
        final TextView countryPicker = (TextView) findViewById(R.id.countryCode);
        final EditText msisdnInput = (EditText) findViewById(R.id.msisdn);
        final Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        final TextView txtSkip = (TextView) findViewById(R.id.skip);

        String prefillCc = getIntent().getStringExtra("cc");
        String prefillMsisdn = getIntent().getStringExtra("msisdn");

        // Intent extras take effect only when both cc and msisdn are present; the cc extra is
        // shown with a leading "+".
        if (prefillCc != null && prefillMsisdn != null)
        {
            countryPicker.setText("+" + prefillCc);
            msisdnInput.setText(prefillMsisdn);
        }
        else
        {
            String msisdn = "";
            String dialCode = "";
            CountryInfo countryInfo = null;

            try
            {
                TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                // getLine1Number may return null. A leading "+" is stripped so the number can be
                // compared with a dial code that has no "+".
                msisdn = tm.getLine1Number();

                if (msisdn != null && msisdn.startsWith("+"))
                {
                    msisdn = msisdn.replace("+", "");
                }

                CountryCodeRegistry registry = CountryCodeRegistry.getInstance(getApplicationContext());

                if (registry != null)
                {
                    String iso = tm.getSimCountryIso();

                    if (iso != null && !iso.isEmpty() && registry.countries != null)
                    {
                        // The country is looked up by the SIM's ISO code in lower case, so "PH"
                        // becomes "ph".
                        countryInfo = registry.countries.get(iso.toLowerCase());
                    }
                }

                // An unknown country falls back to the defaults, and in that case the number is
                // left untrimmed.
                if (countryInfo == null)
                {
                    countryInfo = new CountryInfo();
                    countryInfo.name = defaultCountryName;
                    countryInfo.code = defaultCountryCode;
                    countryInfo.iso = defaultCountryIso;
                }
                else if (msisdn != null && !msisdn.isEmpty())
                {
                    dialCode = countryInfo.code.replace("+", "");

                    // Removes the dial code prefix. With code "+63" and line number
                    // "639171234567", "63" is stripped, leaving "9171234567". replaceFirst treats
                    // the code as a regex, and plain digits match only themselves.
                    if (msisdn.startsWith(dialCode))
                    {
                        msisdn = msisdn.replaceFirst(dialCode, "");
                    }
                }

                countryPicker.setText(countryInfo.code);
                msisdnInput.setText(msisdn);
            }
            catch (Exception ex)
            {
                // Any failure, such as a SecurityException from the telephony calls, shows only
                // the default code and leaves the number field as the layout set it.
                countryPicker.setText(defaultCountryCode);
            }
        }

        msisdnInput.setOnClickListener(new HintClearListener(this, msisdnInput));
        countryPicker.setOnClickListener(new CountryPickerListener(this, countryPicker));
        btnSubmit.setOnClickListener(new PhoneSubmitListener(this, countryPicker, msisdnInput, btnSubmit));
        txtSkip.setOnClickListener(new SkipClickListener(this));

        // Records a "Reg"/"Input" analytics event every time the screen is created.
        Analytics.track("Reg", "Input", null);
    }

    /**
     * Checks that the value parses as a number and that its length is in range.
     */
    static boolean isValidMsisdn(String msisdn)
    {
        // Null or empty input fails at once.
        if (msisdn == null || msisdn.isEmpty()) return false;

        try
        {
            Long.parseLong(msisdn);
        }
        catch (NumberFormatException e)
        {
            return false;
        }

        // Only a 12-character string accepted by Long.parseLong passes. "639171234567" passes;
        // "9171234567" fails with 10 characters, and "63917abc4567" fails the parse.
        return msisdn.length() >= 12 && msisdn.length() <= 12;
    }
}
