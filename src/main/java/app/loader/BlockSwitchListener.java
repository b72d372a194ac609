package app.loader;

import android.widget.CompoundButton;

final class BlockSwitchListener implements CompoundButton.OnCheckedChangeListener
{
    private SettingsFragment fragment;
    
    BlockSwitchListener(SettingsFragment paramSettingsFragment)
    {
      this.fragment = paramSettingsFragment;
    }
    
    /**
     * Records the switch change in both analytics sinks, then applies the blocking setting.
     */
    public final void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
    {
      AnalyticsLogger localAnalyticsLogger = this.fragment.analytics;
      // Tracker code 150 is sent when switched on and 151 when switched off.
      Integer localInteger = paramBoolean ? Integer.valueOf(150) : Integer.valueOf(151);
      localAnalyticsLogger.tracker.track(null, localInteger);
      Analytics.track(Analytics.CATEGORY_SETTINGS, Analytics.ACTION_BLOCKING, paramBoolean ? Analytics.LABEL_ON : Analytics.LABEL_OFF);
      // Runs only after both analytics calls have been made.
      this.fragment.blocker.manager.setBlocking(paramBoolean);
    }
}
