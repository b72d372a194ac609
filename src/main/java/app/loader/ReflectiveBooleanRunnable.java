/*
 * Runnable that passes its stored object to a static method of a class loaded by name and drops
 * the boolean result. The reflection wrapper is stripped so that the real cause escapes run.
 */
package app.loader;

public final class ReflectiveBooleanRunnable implements Runnable
{
    private Object manager;

    public ReflectiveBooleanRunnable(Object payload)
    {
        this.manager = payload;
    }

    @Override
    public final void run()
    {
        try
        {
            final Object target = manager;
            try
            {
                ((Boolean)ClassLoaderAccess.loadClass("o.\ufb88").getDeclaredMethod("\u02ce", ClassLoaderAccess.loadClass("o.\ufb88")).invoke(null, target)).booleanValue();
            }
            catch (Throwable t)
            {
                throw t.getCause();
            }
        }
        catch (Throwable e)
        {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it. The cast to the type
     * parameter is not checked at run time, and the RuntimeException return type lets callers
     * write "throw".
     */
    static private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T)t;
    }
}
