/*
 * Handles the answer from the block confirmation dialog that BlockToggleListener opens. When the
 * dialog reports false, it sets the button label from the blocked state captured before the click
 * and refreshes the host list. A true result leaves both unchanged here.
 */
package app.loader;

import android.widget.Button;

import com.brirevio.globe.de.R;

public final class BlockDialogCallback implements BasicServiceDialog.ResultCallback
{
    private BlockToggleListener parent;
    private Button button;
    private boolean blocked;

    BlockDialogCallback(BlockToggleListener parent, Button button, boolean blocked)
    {
        this.parent = parent;
        this.button = button;
        this.blocked = blocked;
    }

    @Override
    public final void onResult(boolean result)
    {
        if (!result)
        {
            button.setText(blocked ? R.string.action_block : R.string.action_unblock);
            HostActivity.refreshList(parent.host);
        }
    }

    public BlockDialogCallback()
    {
    }
}
