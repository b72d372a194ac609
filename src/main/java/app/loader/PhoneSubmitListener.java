/*
 * Joins the entered country code and phone number into one number and checks it. Depending on the
 * checks, it moves on to verification or reports a problem. The number must pass isValidMsisdn and
 * then the account manager's limiter; only then does PhoneVerifyActivity start and this screen
 * finish.
 */
package app.loader;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirevio.globe.de.R;

final class PhoneSubmitListener implements View.OnClickListener {
    private SmsRegistrationActivity activity;
    private final TextView countryCodeView;
    private final EditText phoneInput;
    private final Button submitButton;
    
    PhoneSubmitListener(SmsRegistrationActivity _activity, TextView _countryCodeView, EditText _phoneInput, Button _submitButton) {
        activity = _activity;
        countryCodeView = _countryCodeView;
        phoneInput = _phoneInput;
        submitButton = _submitButton;
    }
    
    @Override
    public final void onClick(View v) {
        String countryCode = countryCodeView.getText().toString();

        // replace drops every plus sign, so a code shown as "+44" becomes "44".
        if (countryCode != null && countryCode.startsWith("+"))
            countryCode = countryCode.replace("+", "");

        String msisdn = phoneInput.getText().toString();
        
        // One leading zero is removed before the join: code "44" and input "0712" give "44712".
        if (msisdn.startsWith("0")) 
            msisdn = msisdn.substring(1);
        
        msisdn = countryCode + msisdn;
        
        if (SmsRegistrationActivity.isValidMsisdn(msisdn)) {
            AccountManager manager = (AccountManager) ServiceLocator.getInstance(activity).getService(5);

            if (manager.limiter.isAllowed(msisdn)) {
                Intent intent = new Intent(activity, PhoneVerifyActivity.class);
                // The extra carries the number exactly as typed, not the joined form, with the
                // plus-free code beside it.
                intent.putExtra("msisdn", phoneInput.getText().toString());
                intent.putExtra("cc", countryCode);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.right_slide_in, R.anim.do_nothing);
                activity.finish();
                
            } else {
                ((TextView)activity.findViewById(R.id.exceededNotice)).setVisibility(View.VISIBLE);
                // When the limiter refuses the number, the exceeded notice is shown and the submit
                // button is disabled.
                submitButton.setEnabled(false);
            }
            
        } else
            Toast.makeText(activity, activity.getString(R.string.reg_sms_phone_invalid), Toast.LENGTH_LONG).show();
    }
}
