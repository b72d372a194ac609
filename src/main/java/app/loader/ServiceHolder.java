/*
 * Builds one ServiceStore from the given context and exposes it through a final field.
 */
package app.loader;

import android.content.Context;

public class ServiceHolder
{
    public final ServiceStore store;

    ServiceHolder(Context context)
    {
        this.store = new ServiceStore(context);
    }
}
