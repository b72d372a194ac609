/*
 * Runs the debug fragment's diagnostics on a preference click; returning true tells the preference
 * framework the click was handled.
 */
package app.loader;

import android.preference.Preference;

final class PreferenceClickListener
    implements Preference.OnPreferenceClickListener
{
    private DebugSettingsFragment fragment;

    PreferenceClickListener(DebugSettingsFragment debugSettingsFragment)
    {
        fragment = debugSettingsFragment;
    }

    public final boolean onPreferenceClick(Preference preference)
    {
        DebugSettingsFragment.runDiagnostics(fragment);
        return true;
    }
}
