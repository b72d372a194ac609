package app.loader;

import android.widget.TextView;

/**
 * Puts the country chosen in the picker into the country code view.
 */
public final class CountrySelectedListener
{
    private final CountryPickerListener owner;
    private final TextView countryCodeView;

    CountrySelectedListener(CountryPickerListener owner, TextView view)
    {
        this.owner = owner;
        this.countryCodeView = view;
    }

    public void onCountrySelected(CountryInfo country)
    {
        countryCodeView.setText(country.code);
    }
}
