/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the shared PushManager.
 * Incoming messages are filtered by sender, parsed as JSON from their "message" data entry and
 * handed to the PushManager instance's handler. A token refresh asks Firebase for the instance ID
 * asynchronously and routes the result to success and failure listeners.
 */
package com.brirevio.contextualplatform.sdk.push;

import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import o.Logger;
import o.PushManager;
import o.TokenFailureListener;
import o.TokenSuccessListener;

import org.json.JSONObject;

/**
 * Firebase Cloud Messaging receiver service for Contextual Platform.
 *
 * This class extends Firebase's FirebaseMessagingService and is used for receiving incoming
 * push notification messages for both topic and device token push channels.
 */
public class MessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(final RemoteMessage message)
    {
        final String sender = message.getFrom();
        // The entry may be absent; parsing then fails and the message is dropped below.
        final String data = message.getData().get("message");

        // Message from unknown sender.
        if (!"YOUR_FCM_SENDER_ID".equals(sender) && (sender == null || !sender.startsWith("/topics/")))
        {
            Logger.info("MessagingService", "Received message from unknown sender: " + sender);
            return;
        }

        JSONObject json;

        try
        {
            json = new JSONObject(data);
        }
        catch (Exception e)
        {
            // Any parse failure, including a missing payload, is logged and the message dropped.
            Logger.error("PushManager", "Failed to parse push message.", e);
            return;
        }

        // Without a PushManager instance a valid message is silently discarded.
        if (PushManager.instance == null)
        {
            return;
        }

        try
        {
            /* Messages on the system topic are only handled when they have a target. */
            if (!TextUtils.isEmpty(json.optString("target")) || !"/topics/system".equals(sender))
            {
                // The handler gets both the parsed object and the raw string.
                PushManager.instance.handler.dispatch(json, data);
            }
        }
        catch (Exception e)
        {
            // Handler failures are logged, not rethrown.
            Logger.warning("PushManager", "Processing push message failed", e);
        }
    }

    @Override
    public void onNewToken(final String token)
    {
        // The token argument is not used; a fresh instance ID is requested instead.
        final PushManager pushManager = PushManager.instance;
        if (pushManager != null)
        {
            try
            {
                if (pushManager.firebaseContext == null)
                {
                    // Created lazily on first refresh and kept on the manager for later refreshes.
                    pushManager.firebaseContext = pushManager.createFirebaseContext();
                }

                FirebaseInstanceId.getInstance(pushManager.firebaseContext).getInstanceId()
                        .addOnSuccessListener(new TokenSuccessListener(pushManager))
                        .addOnFailureListener(TokenFailureListener.INSTANCE);
            }
            catch (Exception e)
            {
                Logger.error("MessagingService", "Refreshing token failed", e);
            }
        }
    }

    public static void storeToken(final PushManager pushManager, final InstanceIdResult result)
    {
        final String token = result.getToken();
        // Saves only while a PushManager instance exists, but writes to the store of the manager
        // passed in.
        if (PushManager.instance != null)
        {
            pushManager.tokenStore.saveToken(token);
        }
    }

    public static void logTokenError(final Exception e)
    {
        Logger.error("MessagingService", "Failed to fetch FCM token", e);
    }
}
