/*
 * Runnable that asks a static method of one class, loaded by name, for a value derived from the
 * stored object. It then passes that value as a Context to a static method of a second loaded
 * class. Each reflective call has its wrapper exception stripped, and rethrowUnchecked lets the
 * cause leave run as it is.
 */
package app.loader;

import android.content.Context;

public final class ReflectiveContextRunnable implements Runnable
{
    private Object payload;

    public ReflectiveContextRunnable(Object payload)
    {
        this.payload = payload;
    }

    @Override
    public final void run()
    {
        try
        {
            final Object target = payload;
            final Object context;
            try
            {
                context = ClassLoaderAccess.loadClass("o.\ufb88").getDeclaredMethod("\u02cb", ClassLoaderAccess.loadClass("o.\ufb88")).invoke(null, target);
            }
            catch (Throwable t)
            {
                // If the first call fails, the second one is never made.
                throw t.getCause();
            }
            try
            {
                ClassLoaderAccess.loadClass("o.\u068b").getMethod("\u02ca", Context.class).invoke(null, context);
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
     * The generic cast lets a checked Throwable leave run without being wrapped.
     */
    static private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T)t;
    }
}
