/*
 * Commits a prepared SharedPreferences editor when run; commit writes synchronously, so running
 * this on a worker thread keeps the write off the caller's thread.
 */
package app.loader;

final class EditorCommitTask
    implements Runnable
{

    private final android.content.SharedPreferences.Editor editor;

    EditorCommitTask(android.content.SharedPreferences.Editor preparedEditor)
    {
        editor = preparedEditor;
    }

    public final void run()
    {
        editor.commit();
    }
}
