/*
 * Keeps the given diagnostic task in a private field and has no other members.
 */
package app.loader;

public final class DialogStateHolder
{
    private DebugSettingsFragment.DiagnosticTask task;

    DialogStateHolder(DebugSettingsFragment.DiagnosticTask diagnosticTask)
    {
        task = diagnosticTask;
    }
}
