/*
 * Robolectric tests of MessagingService, created with setupService and fed RemoteMessage objects
 * directly. The first test counts notifications on the shadow NotificationManager to check which
 * sender, topic and payload combinations post one. It then inspects the posted titles, text and
 * content intents. The second test checks that onNewToken stores the token from FirebaseInstanceId
 * rather than the one passed in.
 */
package com.brirevio.contextualplatform.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest
{
    private MessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp()
    {
        service = Robolectric.setupService(MessagingService.class);
        notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a message and returns how many notifications are showing. */
    private int receive(String from, String message)
    {
        // When message is null, data lacks the message key. The returned count includes
        // notifications posted by earlier calls in the same test.
        Map<String, String> data = new HashMap<>();
        if (message != null)
            data.put("message", message);
        service.onMessageReceived(new RemoteMessage(from, data));
        return shadowOf(notifications).size();
    }

    @Test
    public void messagesFromTheSenderOrATopicWithATargetPostANotification()
    {
        // The four cases that post nothing are a sender other than YOUR_FCM_SENDER_ID, a body that
        // is not JSON, no message key, and a topic message without target.
        assertEquals(0, receive("123456", "{\"title\":\"Hi\"}"));
        assertEquals(0, receive("YOUR_FCM_SENDER_ID", "{not json"));
        assertEquals(0, receive("YOUR_FCM_SENDER_ID", null));
        assertEquals(0, receive("/topics/system", "{\"title\":\"Hi\"}"));

        // From the sender, a title and text are enough; the test finds the notification under id
        // 13.
        assertEquals(1, receive("YOUR_FCM_SENDER_ID", "{\"title\":\"Hi\",\"text\":\"New offers\"}"));
        Notification plain = shadowOf(notifications).getNotification(13);
        assertEquals("Hi", shadowOf(plain).getContentTitle());
        assertEquals("New offers", shadowOf(plain).getContentText());

        // The count rises to 2 and the test looks the notification up under id 4, the value of
        // type; its content intent carries n.gcm and the target as extras.
        assertEquals(2, receive("/topics/system", "{\"title\":\"Sys\",\"target\":\"offers\",\"type\":4}"));
        Notification typed = shadowOf(notifications).getNotification(4);
        assertEquals("n.gcm", shadowOf(typed.contentIntent).getSavedIntent().getStringExtra("notif.type"));
        assertEquals("offers", shadowOf(typed.contentIntent).getSavedIntent().getStringExtra("notif.value"));
    }

    @Test
    public void aNewTokenIsFetchedAndStored()
    {
        service.onNewToken("passed-in");

        // lf.de.fcm_tk is the default-preferences key that the service writes the token under.
        String stored = PreferenceManager.getDefaultSharedPreferences(service).getString("lf.de.fcm_tk", null);
        assertNotNull(stored);
        assertNotEquals("passed-in", stored);
        // addOnSuccessListener on the Task shown here calls the listener at once, so this
        // comparison runs before the test returns.
        FirebaseInstanceId.getInstance(service).getInstanceId()
                .addOnSuccessListener(result -> assertEquals(result.getToken(), stored));
    }
}
