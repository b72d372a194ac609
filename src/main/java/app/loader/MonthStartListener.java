/*
 * On selection it notifies AppStateUtils first, then stores the spinner position index under
 * "lf.de.month_start"; choosing the third entry saves 2. onNothingSelected does nothing.
 */
package app.loader;

import android.view.View;
import android.widget.AdapterView;

final class MonthStartListener implements AdapterView.OnItemSelectedListener
{
    private SettingsFragment fragment;
    
    MonthStartListener(SettingsFragment fragment)
    {
      this.fragment = fragment;
    }
    
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
      AppStateUtils.notifyChanged(this.fragment.getActivity());
      Prefs.put("lf.de.month_start", position);
    }
    
    public final void onNothingSelected(AdapterView<?> parent) {}
}
