/*
 * Counts down sixty seconds in one-second ticks, writing the remaining seconds into the owner's
 * resend text. When done, it restores the plain resend label, enables the text and applies the
 * blue colour.
 */
package app.loader;

import android.os.CountDownTimer;

import com.brirevio.globe.de.R;

final class ResendTimer extends CountDownTimer
{
    private PhoneVerifyActivity owner;

    ResendTimer(PhoneVerifyActivity owner)
    {
        super(60000, 1000);
        this.owner = owner;
    }

    public final void onTick(long millisUntilFinished)
    {
        if (millisUntilFinished > 0)
        {
            // Integer division truncates: 59,400 ms left shows 59.
            final long seconds = millisUntilFinished / 1000;

            owner.resendText.setText(String.format(owner.getString(R.string.reg_sms_resend_timer), seconds));
        }
    }

    public final void onFinish()
    {
        owner.resendText.setText(R.string.reg_sms_resend);
        owner.resendText.setEnabled(true);
        owner.resendText.setTextColor(owner.getResources().getColor(R.color.dataeye_blue));
    }
}
