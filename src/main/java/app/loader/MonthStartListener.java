package app.loader;

import android.view.View;
import android.widget.AdapterView;

/**
 * Writes the month-start preference each time a spinner item is selected.
 */
final class MonthStartListener implements AdapterView.OnItemSelectedListener
{
    private SettingsFragment fragment;
    
    MonthStartListener(SettingsFragment paramSettingsFragment)
    {
      this.fragment = paramSettingsFragment;
    }
    
    public final void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
    {
      // The stored value is the 0-based position of the selected item.
      AppStateUtils.notifyChanged(this.fragment.getActivity());
      Prefs.put("lf.de.month_start", Integer.valueOf(paramInt));
    }
    
    public final void onNothingSelected(AdapterView<?> paramAdapterView) {}
}
