/*
 * Relays the blocking switch: it records tracker event 150 when the switch turns on or 151 when it
 * turns off, logs the matching Analytics settings event, then hands the new state to the
 * fragment's blocking manager.
 */
package app.loader;

import android.widget.CompoundButton;

final class BlockSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    private SettingsFragment fragment;
    
    BlockSwitchListener(SettingsFragment fragment)
    {
      this.fragment = fragment;
    }
    
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      this.fragment.analytics.tracker.track(null, isChecked ? 150 : 151);
      Analytics.track(Analytics.CATEGORY_SETTINGS, Analytics.ACTION_BLOCKING, isChecked ? Analytics.LABEL_ON : Analytics.LABEL_OFF);
      this.fragment.blocker.manager.setBlocking(isChecked);
    }
}
