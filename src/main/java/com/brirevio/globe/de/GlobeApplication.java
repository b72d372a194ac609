package com.brirevio.globe.de;

import android.app.Application;
import android.util.Log;

import com.brirevio.dataeyesdk.DataEyeAPI;

import app.loader.NotificationRegistry;
import app.loader.Prefs;
import app.loader.ServiceLocator;
import app.loader.SyncManager;
import o.PushManager;

/**
 * The app start: creates the ServiceLocator with the application context and starts syncing
 * the account data.
 */
public class GlobeApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Prefs.init(this);
        ServiceLocator.getInstance(this);
        SyncManager.start(this);
        DataEyeAPI.getInstance(this, getString(R.string.dataeye_app_id), getString(R.string.dataeye_app_key));
        PushManager.instance = new PushManager(this);
        try
        {
            NotificationRegistry.getInstance(this);
        }
        catch (Throwable t)
        {
            Log.w("GlobeApplication", "notification registry not started", t);
        }
    }
}
