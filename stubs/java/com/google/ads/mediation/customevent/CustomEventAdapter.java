// Stand-in for the ads package's CustomEventAdapter, of which the app only uses the runtime
// permission helper if_.ˊ (the ads library is not served as a jar).
package com.google.ads.mediation.customevent;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class CustomEventAdapter {
    public static final class if_ {
        /**
         * Asks, with request code 1, for those of the permissions that are not granted yet.
         * Returns whether it asked.
         */
        public static boolean ˊ(Activity activity, String[] permissions) {
            ArrayList<String> missing = new ArrayList<String>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
            }
            if (missing.isEmpty()) return false;
            activity.requestPermissions(missing.toArray(new String[0]), 1);
            return true;
        }
    }
}
