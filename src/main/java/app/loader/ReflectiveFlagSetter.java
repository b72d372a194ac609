/*
 * Runnable that reads holder.payload and gets a callback object from a static method of a class
 * loaded by name. It then calls an instance method on that same payload with false and the
 * callback. Failures are unwrapped and rethrown unchecked.
 */
package app.loader;

final class ReflectiveFlagSetter implements Runnable
{
    private ManagerHolder holder = null;

    ReflectiveFlagSetter(ManagerHolder container)
    {
        holder = container;
    }

    @Override
    public final void run()
    {
        try
        {
            // The payload serves both as the argument of the static call and as the receiver of
            // the second call.
            final Object target = holder.payload;
            final Object argument = holder.payload;
            final Object callback;
            try
            {
                callback = ClassLoaderAccess.loadClass("o.\ufb88").getMethod("\u02ca", ClassLoaderAccess.loadClass("o.\ufb88")).invoke(null, argument);
            }
            catch (Throwable t)
            {
                throw t.getCause();
            }
            try
            {
                // The method is looked up by its boolean and callback parameter types, so both
                // must match exactly.
                ClassLoaderAccess.loadClass("o.\ufb88").getMethod("\u02ca", boolean.class, ufb88.Callback.class).invoke(target, false, callback);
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
