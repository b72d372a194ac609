/*
 * Clears the hint of the given input field whenever the field is clicked; any typed text stays as
 * it is.
 */
package app.loader;

import android.view.View;
import android.widget.EditText;

final class HintClearListener implements View.OnClickListener
{
    private final EditText input;

    private SmsRegistrationActivity activity;

    HintClearListener(SmsRegistrationActivity activity, EditText input)
    {
        this.activity = activity;
        this.input = input;
    }

    public final void onClick(View v)
    {
        input.setHint("");
    }
}
