package app.loader;

/**
 * Keeps a DiagnosticTask reference; nothing shown here reads it.
 */
public final class DialogStateHolder
{
    private DebugSettingsFragment.DiagnosticTask holder;

    DialogStateHolder(DebugSettingsFragment.DiagnosticTask diagnosticTask)
    {
        holder = diagnosticTask;
    }
}
