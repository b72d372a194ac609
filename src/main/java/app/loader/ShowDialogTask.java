/*
 * Dismisses the activity's pending dialogs, then builds a BlockDialog that ignores outside touches
 * and shows it only while the activity is still alive.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Build;

final class ShowDialogTask implements Runnable {
    private ParentActivity activity;
    private final String message;
    private final boolean cancelable;
    private final boolean finishOnDismiss;
    
    ShowDialogTask(ParentActivity _activity, String _message, boolean _cancelable, boolean _finishOnDismiss) {
        activity = _activity;
        message = _message;
        cancelable = _cancelable;
        finishOnDismiss = _finishOnDismiss;
    }
    
    @SuppressLint("NewApi")
    @Override
    public final void run() {
        ParentActivity.dismissPendingDialogs(activity);

        try {
            AlertDialog dialog = new BlockDialog(activity, message, cancelable, finishOnDismiss);
            dialog.setCanceledOnTouchOutside(false);
            
            // The dialog is built first but shown only if the activity is neither finishing nor
            // destroyed; the destroyed check runs only from API 17, where isDestroyed exists.
            if (activity.isFinishing())
                return;
                
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed())
                    return;
            }
            // Any exception while building or showing the dialog is swallowed.
            dialog.show();
        } catch (Exception ignore) {
        } 
    }
}
