/*
 * Starts the fragment's BlockAllTask with argument 2 and the unblock-all progress text, then
 * finishes the activity at once without waiting for the task.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.R;

final class UnblockAllClickListener implements View.OnClickListener
{
    private SettingsFragment fragment;
    
    UnblockAllClickListener(SettingsFragment fragment)
    {
      this.fragment = fragment;
    }
    
    public final void onClick(View v)
    {
        fragment.new BlockAllTask(2, fragment.getString(R.string.setting_unblockall_in_progress)).execute(0L);
        fragment.getActivity().finish();
    }
}
