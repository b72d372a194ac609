// Stand-in for GCM's topic subscriptions (the push service can't be had here): a subscription is
// accepted for any token and, as with GCM, refused without one.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

public class GcmPubSub {
    private static final GcmPubSub INSTANCE = new GcmPubSub();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Only the token is checked; GCM also rejects a malformed topic name and subscribes over the
     * network.
     */
    public void subscribe(String token, String topic, Bundle extras) {
        if (token == null || token.isEmpty())
            throw new IllegalArgumentException("Invalid appInstanceToken: " + token);
    }
}
