package app.loader;

import android.content.DialogInterface;

/**
 * Dismisses the diagnostic task's progress dialog whichever button was pressed.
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
        dialogHolder.progress.dismiss();
    }
}
