/*
 * Starts the home screen and finishes sign-up, so back does not return to it.
 */
package app.loader;

import android.content.Intent;
import android.view.View;

import com.brirevio.globe.de.MainActivity;

/**
 * Leaves sign-up for the home screen; "signup_completed" stays unset.
 */
final class SkipClickListener implements View.OnClickListener
{
    private final SmsRegistrationActivity activity;

    SkipClickListener(SmsRegistrationActivity activity)
    {
        this.activity = activity;
    }

    public final void onClick(View v)
    {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
