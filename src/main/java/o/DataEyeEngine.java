package o;

import android.content.Context;

import app.loader.VpnCoreLoader;

/**
 * The engine behind DataEyeAPI. init loads the VPN core on a thread of its own: the
 * VpnCoreLoader loads the signed core and schedules its update checks; a core that fails the
 * signature check ends that thread and is not loaded.
 */
public final class DataEyeEngine
{
    private DataEyeEngine()
    {
    }

    public static void init(final Context context)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    new VpnCoreLoader(context);
                }
                catch (SecurityException e)
                {
                    Logger.warning("DataEyeEngine", "core refused", e);
                }
            }
        }, "dataeye-core").start();
    }

    public static DataEyeEngine create(Context context)
    {
        return new DataEyeEngine();
    }
}
