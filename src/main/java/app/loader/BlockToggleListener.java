/*
 * Switches an item between blocked and unblocked when its button is clicked, after first recording
 * an analytics event. The change is either handed to a confirmation dialog or applied directly,
 * followed by a controller refresh and a list refresh.
 */
package app.loader;

import android.view.View;
import android.widget.Button;

import com.brirevio.globe.de.R;

final class BlockToggleListener implements View.OnClickListener
{
    private final BasicService item;
    private final boolean confirmRequired;
    private final Button button;

    HostActivity host;

    BlockToggleListener(HostActivity host, BasicService item,
                        boolean confirmRequired, Button button)
    {
        this.host = host;
        this.item = item;
        this.confirmRequired = confirmRequired;
        this.button = button;
    }

    public final void onClick(View v)
    {
        boolean blocked = item.isBlocked();

        // Event code 11 is sent when the item was blocked before this click, and 10 when it was
        // not.
        host.tracker.events.track(item.getName(), blocked ? 11 : 10);

        if (confirmRequired)
        {
            BasicServiceDialog.ResultCallback callback =
                    new BlockDialogCallback(this, button, blocked);
            // The dialog receives the target state, which is the inverse of the current one.
            // BlockDialogCallback keeps the old state so it can set the label later.
            new BasicServiceDialog(host, item, !blocked, callback).show();
        }
        else
        {
            if (blocked)
            {
                item.unblock();
                button.setText(R.string.action_block);
            }
            else
            {
                item.block();
                // Only blocking notifies the controller by id before the shared refresh below;
                // unblocking relies on that refresh alone.
                host.vpnManager.controller.block(item.getId());

                button.setText(R.string.action_unblock);
            }

            host.vpnManager.controller.refresh(item.getId());
            HostActivity.refreshList(host);
        }
    }
}
