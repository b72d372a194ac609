/*
 * Writes the dialling code of the country chosen in CountryPickerDialog into the text view given
 * at construction, replacing whatever the view showed.
 */
package app.loader;

import android.widget.TextView;

/**
 * Puts the country chosen in the picker into the country code view.
 */
public final class CountrySelectedListener
{
    private final TextView countryCodeView;

    CountrySelectedListener(CountryPickerListener owner, TextView view)
    {
        this.countryCodeView = view;
    }

    public void onCountrySelected(CountryInfo country)
    {
        countryCodeView.setText(country.code);
    }
}
