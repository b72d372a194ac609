/*
 * Holds the application context and routes push work through two members. The inner handler turns
 * message JSON into a typed or a default notification. The token store saves the FCM token to
 * preferences. The handler is an inner class so it can reach the manager's context, while the
 * token store needs no manager state.
 */
package o;

import android.content.Context;

import app.loader.NotificationHelper;
import app.loader.Prefs;

import org.json.JSONObject;

/**
 * Push entry point, created by the app start. Messages that MessagingService accepts are posted
 * as notifications by handler; FCM tokens are kept by tokenStore.
 */
public final class PushManager
{
    /**
     * Shared instance, left null until some caller assigns it.
     */
    public static PushManager instance = null;

    public final Context context;
    public Context firebaseContext = null;
    public final MessageHandler handler = new MessageHandler();
    public final TokenStore tokenStore = new TokenStore();

    public PushManager(final Context ctx)
    {
        // Keeps the application context, so that holding it here does not keep an activity alive.
        context = ctx.getApplicationContext();
    }

    /**
     * Returns the stored application context; it does not set firebaseContext.
     */
    public Context createFirebaseContext()
    {
        return context;
    }

    public final class MessageHandler
    {
        /**
         * A message with a "type" is posted with that type as its notification id, one without
         * as the default notification. "target" is handed on as the notification's value.
         */
        public void dispatch(final JSONObject json, final String data)
        {
            // optString gives an empty string, not null, for a missing key, so the notification
            // calls always receive a non-null title, text and target.
            final String title = json.optString("title");
            final String text = json.optString("text");
            final String target = json.optString("target");
            // Any "type" key chooses the typed notification, and optInt gives 0 when its value is
            // not a number. A missing "picture" is passed on as null.
            if (json.has("type"))
                NotificationHelper.showTypedNotification(context, title, text, target, json.optInt("type"), json.optString("picture", null));
            else
                NotificationHelper.showDefaultNotification(context, title, text, target);
        }
    }

    public static final class TokenStore
    {
        public void saveToken(final String token)
        {
            // Each save overwrites the previous token under the same key.
            Prefs.put("lf.de.fcm_tk", token);
        }
    }
}
