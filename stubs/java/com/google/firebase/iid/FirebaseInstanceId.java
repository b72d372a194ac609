// Stand-in for Firebase Instance ID (not served here): a token made for the app on first use and
// kept in the app's own preferences file, handed out through a completed Task.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private final SharedPreferences store;

    private FirebaseInstanceId(Context context) {
        store = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
    }

    public static FirebaseInstanceId getInstance(Context context) {
        return new FirebaseInstanceId(context);
    }

    public Task<InstanceIdResult> getInstanceId() {
        String token = store.getString("token", null);
        if (token == null) {
            // Made locally and handed back already complete; Firebase gets the token from its
            // server asynchronously.
            token = UUID.randomUUID().toString();
            store.edit().putString("token", token).commit();
        }
        final String result = token;
        return new Task<InstanceIdResult>(() -> result, null);
    }
}
