/*
 * Builds a plain list dialog from the countries held by CountryCodeRegistry, labelling each row
 * with its name and dialling code. The tapped country goes to the public listener field, which
 * callers set before the dialog is shown; with no listener the tap only closes the dialog.
 */
package app.loader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.brirevio.globe.de.R;

import java.util.ArrayList;

/**
 * Lists the registry's countries; the chosen one goes to the listener.
 */
public final class CountryPickerDialog extends DialogFragment
{
    public CountrySelectedListener listener;

    public static CountryPickerDialog newInstance()
    {
        return new CountryPickerDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A null registry leaves the list empty, so the dialog opens with its title and no rows.
        CountryCodeRegistry registry = CountryCodeRegistry.getInstance(getActivity());
        final ArrayList<CountryInfo> list = new ArrayList<CountryInfo>();
        if (registry != null) list.addAll(registry.countries.values());

        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++)
        {
            // Rows keep the list's order, so the tapped index maps back to the same CountryInfo; a
            // country with code "+63" shows as its name followed by " (+63)".
            items[i] = list.get(i).name + " (" + list.get(i).code + ")";
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reg_sms_pick_country)
                .setItems(items, (dialog, which) -> {
                    if (listener != null) listener.onCountrySelected(list.get(which));
                })
                .create();
    }
}
