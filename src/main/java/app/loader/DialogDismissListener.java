package app.loader;

import android.content.DialogInterface;

/**
 * Cancels the diagnostic task, so no result follows, and dismisses its progress dialog whichever
 * button was pressed.
 */
final class DialogDismissListener implements DialogInterface.OnClickListener
{
    private DebugSettingsFragment.DiagnosticTask dialogHolder;

    DialogDismissListener(DebugSettingsFragment.DiagnosticTask diagnosticTask)
    {
        dialogHolder = diagnosticTask;
    }

    public final void onClick(DialogInterface dialogInterface, int i)
    {
        dialogHolder.cancel(true);
        dialogHolder.progress.dismiss();
    }
}
