package com.brirevio.dataeyesdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.loader.Clock;
import app.loader.NotificationRegistry;
import app.loader.Prefs;
import app.loader.SyncManager;

import org.json.JSONObject;

/**
 * Started by NotificationRegistry.syncIfNeeded when the token upload is due: fetches the GCM
 * token, uploads it and stores the token and the upload time.
 */
public class NotificationRegIntentService extends IntentService
{
    public NotificationRegIntentService()
    {
        super("NotificationRegIntentService");
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        try
        {
            final NotificationRegistry registry = NotificationRegistry.getInstance(this);
            final String token = registry.fetchGcmToken();
            if (token == null)
                return;
            SyncManager.post("/push/token", new JSONObject().put("token", token));
            registry.token = token;
            registry.lastUploadTime = Clock.nowMillis();
            Prefs.put("lf.de.not_tk", token);
            Prefs.put("lf.de.not_tk_last_ul", registry.lastUploadTime);
        }
        catch (Throwable t)
        {
            Log.w("NotificationRegIntentService", "token upload failed", t);
        }
    }
}
