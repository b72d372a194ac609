/*
 * Opens a country picker dialog when clicked, tagged "CountryPicker". The dialog gets a
 * CountrySelectedListener that holds this listener and the country code view.
 */
package app.loader;

import android.view.View;
import android.widget.TextView;

public final class CountryPickerListener implements View.OnClickListener
{
    private final TextView countryCodeView;

    private SmsRegistrationActivity activity;

    CountryPickerListener(SmsRegistrationActivity activity, TextView view)
    {
        this.activity = activity;
        this.countryCodeView = view;
    }

    public final void onClick(View v)
    {
        CountryPickerDialog picker = CountryPickerDialog.newInstance();
        picker.listener = new CountrySelectedListener(this, countryCodeView);
        picker.show(activity.getFragmentManager(), "CountryPicker");
    }
}
