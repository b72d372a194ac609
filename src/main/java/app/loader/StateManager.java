/*
 * An eagerly created singleton with one int. Both setters are synchronized, and the state starts
 * at 0, the value that reset restores.
 */
package app.loader;

/**
 * Holds the app's current state number (DebugSettingsFragment sets 3 for diagnostics); a
 * network change resets it.
 */
public final class StateManager
{
    private static final StateManager instance = new StateManager();

    private int state;

    private StateManager()
    {
    }

    public static StateManager getInstance()
    {
        return instance;
    }

    public synchronized void setState(int state)
    {
        this.state = state;
    }

    public synchronized void reset()
    {
        state = 0;
    }
}
