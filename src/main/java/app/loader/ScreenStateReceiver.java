/*
 * Holds the process-wide screen state in static fields. isScreenOn seeds screenOn from
 * PowerManager on its first call only and afterwards returns whatever ScreenEventTask last wrote.
 * onReceive overwrites the static action and context on every broadcast and starts one thread per
 * broadcast, so events can be handled at the same time, in no fixed order.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

/**
 * Receives screen events and hands each one to a new thread running a ScreenEventTask of its own,
 * which keeps that event's action and appContext.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    private static boolean initialized = false;
    static boolean screenOn = true;
    static Context appContext = null;
    static String action = null;

    @SuppressLint("NewApi")
    public static boolean isScreenOn(Context context) {
        if(!initialized) {
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // API 19 and lower use isScreenOn and later levels use isInteractive; this query
            // overwrites any value a screen broadcast stored before the first call.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                screenOn = powerManager.isScreenOn();
            } else {
                screenOn = powerManager.isInteractive();
            }

            initialized = true;
        }

        return screenOn;
    }

    public final void onReceive(Context context, Intent intent) {
        action = intent.getAction();
        appContext = context.getApplicationContext();
        new Thread(new ScreenEventTask(this, action, appContext)).start();
    }
}
