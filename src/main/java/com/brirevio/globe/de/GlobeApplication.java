package com.brirevio.globe.de;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.brirevio.dataeyesdk.DataEyeAPI;

import app.loader.NetworkStateReceiver;
import app.loader.NotificationRegistry;
import app.loader.Prefs;
import app.loader.ScreenStateReceiver;
import app.loader.ServiceLocator;
import app.loader.SyncManager;
import o.PushManager;

/**
 * The app start: creates the ServiceLocator with the application context, starts syncing the
 * account data and registers the screen and network receivers, whose broadcasts Android delivers
 * only to receivers registered at run time.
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
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(new ScreenStateReceiver(), screen);
        IntentFilter network = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        network.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(new NetworkStateReceiver(), network);
        DataEyeAPI.getInstance(this, getString(R.string.dataeye_app_id), getString(R.string.dataeye_app_key));
        PushManager.instance = new PushManager(this);
        try
        {
            NotificationRegistry.getInstance(this);
        }
        catch (Throwable t)
        {
            // getInstance declares Throwable; a failing start is not hidden.
            throw new IllegalStateException(t);
        }
    }
}
