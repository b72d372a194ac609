/*
 * Runnable that derives a value from the stored object through a static method of a class loaded
 * by name. It then passes that value as a Context to a static method of another loaded class,
 * rethrowing the unwrapped cause of any failure unchecked.
 */
package app.loader;

import android.content.Context;

public final class ReflectiveStartRunnable implements Runnable
{
    private Object service;

    public ReflectiveStartRunnable(Object payload)
    {
        this.service = payload;
    }

    @Override
    public final void run()
    {
        try
        {
            final Object target = service;
            final Object context;
            try
            {
                // getMethod finds only public methods, inherited ones included, unlike
                // getDeclaredMethod.
                context = ClassLoaderAccess.loadClass("o.\ufb88").getMethod("\u02cb", ClassLoaderAccess.loadClass("o.\ufb88")).invoke(null, target);
            }
            catch (Throwable t)
            {
                throw t.getCause();
            }
            try
            {
                ClassLoaderAccess.loadClass("o.\u0262").getMethod("\u02ca", Context.class).invoke(null, context);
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

    static private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T
    {
        throw (T)t;
    }
}
