// Stand-in for Play services' InstanceID (GCM tokens, not served here): a token per sender and
// scope, made for the app on first use and kept in the app's own preferences file.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences store;

    private InstanceID(Context context) {
        store = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = authorizedEntity + "|" + scope;
        String token = store.getString(key, null);
        if (token == null) {
            // A random UUID made locally; Play services fetches the token from its server and can
            // throw IOException.
            token = UUID.randomUUID().toString();
            store.edit().putString(key, token).commit();
        }
        return token;
    }
}
