/*
 * Starts the fragment's BlockAllTask with argument 1 and the block-all progress text, then
 * finishes the host activity without waiting for the task.
 */
package app.loader;

import android.view.View;

import com.brirevio.globe.de.R;

final class BlockAllClickListener implements View.OnClickListener
{
    private SettingsFragment fragment;
    
    BlockAllClickListener(SettingsFragment fragment)
    {
      this.fragment = fragment;
    }
    
    public final void onClick(View v)
    {
        fragment.new BlockAllTask(1, fragment.getString(R.string.setting_blockall_in_progress)).execute(0L);
        this.fragment.getActivity().finish();
    }
}
