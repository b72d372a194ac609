/*
 * Lets activity-like hosts track the dialogs shown on them in one shared map, so a host's older
 * dialogs can be closed before a new message appears. addPendingDialog records a dialog;
 * dismissPendingDialogs removes a host's list and closes what still shows. showMessage posts a
 * ShowDialogTask to the host's UI thread.
 */
package app.loader;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A screen that hosts the app's dialogs (implemented by activities). Dialogs shown on it are
 * kept, so a new one can dismiss the older ones first.
 */
public interface ParentActivity
{
    /**
     * Weak keys let a finished host and its dialog list be collected. WeakHashMap is not
     * thread-safe, so every access locks on the map.
     */
    Map<ParentActivity, ArrayList<Dialog>> pending = new WeakHashMap<ParentActivity, ArrayList<Dialog>>();

    boolean isFinishing();

    boolean isDestroyed();

    void runOnUiThread(Runnable action);

    /** Keeps a dialog shown on this host. */
    static void addPendingDialog(ParentActivity host, Dialog dialog)
    {
        synchronized (pending)
        {
            ArrayList<Dialog> list = pending.get(host);
            if (list == null) pending.put(host, list = new ArrayList<Dialog>());
            list.add(dialog);
        }
    }

    /** Dismisses the dialogs of this host that are still showing. */
    static void dismissPendingDialogs(ParentActivity host)
    {
        ArrayList<Dialog> list;
        synchronized (pending)
        {
            // The list is taken out under the lock but dismissed after it, so dismiss never runs
            // while the map is held. A second call for the same host finds nothing.
            list = pending.remove(host);
        }
        if (list == null) return;
        for (Dialog d : list)
        {
            if (d.isShowing()) d.dismiss();
        }
    }

    /** Shows a message dialog on the UI thread, replacing the pending ones. */
    static void showMessage(ParentActivity host, String message, boolean cancelable, boolean finishOnDismiss)
    {
        host.runOnUiThread(new ShowDialogTask(host, message, cancelable, finishOnDismiss));
    }
}
