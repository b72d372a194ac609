package com.brirevio.globe.de;

import android.app.Application;

import app.loader.Prefs;
import app.loader.ServiceLocator;
import app.loader.SyncManager;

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
    }
}
