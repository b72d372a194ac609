/*
 * Two AlertDialog constructors. The first asks before the VPN goes off and hands both buttons to a
 * StateCallback. The second inflates dialog_block with a message and an OK that closes it. On a
 * DummyActivity host it also adds cancel and dismiss listeners, and in every case it registers
 * itself as a pending dialog of the host.
 */
package app.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.brirevio.dataeyesdk.DummyActivity;
import com.brirevio.globe.de.R;

/**
 * Two dialogs: the confirmation before the VPN is turned off (keep it on: StateCallback.onConfirm,
 * turn it off: onCancel), and the message dialog of ShowDialogTask with one button that closes it.
 */
public class BlockDialog extends AlertDialog
{
    public BlockDialog(Activity activity, final StateCallback callback)
    {
        super(activity);
        setMessage(activity.getString(R.string.dlg_vpn_off_message));
        // Positive keeps the VPN on and confirms; negative turns it off through onCancel.
        setButton(BUTTON_POSITIVE, activity.getString(R.string.dlg_vpn_keep_on), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                callback.onConfirm();
            }
        });
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.dlg_vpn_turn_off), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                callback.onCancel();
            }
        });
    }

    /**
     * @param finishOnDismiss closing the dialog also finishes the host
     */
    public BlockDialog(final ParentActivity host, String message, boolean cancelable, boolean finishOnDismiss)
    {
        super((Context) host);
        View view = View.inflate((Context) host, R.layout.dialog_block, null);
        ((TextView) view.findViewById(R.id.blockMessage)).setText(message);
        // OK only closes the dialog; closing the host is left to the dismiss listener below.
        view.findViewById(R.id.blockOk).setOnClickListener(new DismissClickListener2(this, null));
        setView(view);
        setCancelable(cancelable);
        // The cancel and dismiss listeners need a DummyActivity, so on other hosts neither flag
        // has any effect.
        if (host instanceof DummyActivity)
        {
            if (cancelable) setOnCancelListener(new DialogCancelListener((DummyActivity) host));
            if (finishOnDismiss) setOnDismissListener(new DismissFinishListener((DummyActivity) host));
        }
        // Registered in every case, after the listeners are set.
        ParentActivity.addPendingDialog(host, this);
    }
}
