package com.brirevio.globe.de;

import android.app.Application;

import com.brirevio.dataeyesdk.DataEyeAPI;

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
        ServiceLocator.getInstance(this);
        Prefs.init(this);
        SyncManager.start(this);
        DataEyeAPI.getInstance(this, getString(R.string.dataeye_app_id), getString(R.string.dataeye_app_key));
    }
}
