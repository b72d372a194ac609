package app.loader;

import android.content.DialogInterface;

/**
 * Cancels the diagnostic task, so no result follows, and dismisses its progress dialog whichever
 * button was pressed.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener
{
    private DebugSettingsFragment.DiagnosticTask task;

    DialogDismissListener(DebugSettingsFragment.DiagnosticTask diagnosticTask)
    {
        task = diagnosticTask;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        task.cancel(true);
        task.progress.dismiss();
    }
}
