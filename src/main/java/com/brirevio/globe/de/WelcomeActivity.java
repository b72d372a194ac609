/*
 * Routes launches of the app. Without a completed signup it goes to SMS registration; otherwise it
 * goes to MainActivity, carrying over the caller's extras and turning the last path segment of a
 * link into notification extras. It finishes itself in both cases.
 */
package com.brirevio.globe.de;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import app.loader.SmsRegistrationActivity;

public class WelcomeActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    boolean signupCompleted =
        sharedPref.getBoolean("signup_completed", false);

    if (!signupCompleted) {
      startActivity(new Intent(this, SmsRegistrationActivity.class));
      finish();
      return;
    }

    Intent callerIntent = getIntent();
    Intent toHome = new Intent(this, MainActivity.class);

    // Caller extras are copied first, so the notif extras set below replace any with the same
    // keys.
    if (callerIntent.getExtras() != null) {
      toHome.putExtras(callerIntent.getExtras());
    }

    if (callerIntent.getData() != null) {
      Uri data = callerIntent.getData();
      try {
        List<String> path = data.getPathSegments();
        // Only the last segment counts. A path ending in spinwheel sets n.spin, and any other
        // segment, such as abc in /offer/abc, is passed as the offer value. An empty path makes
        // get(-1) throw, and the catch absorbs it.
        String token = path.get(path.size() - 1);
        if (token.equals("spinwheel")) {
          toHome.putExtra("notif.type", "n.spin");
        } else {
          toHome.putExtra("notif.type", "n.showoffer");
          toHome.putExtra("notif.value", token);
        }
      } catch (Exception ex) {
        // No usable path segment: open the home screen without extras from the link
      }
    }

    startActivity(toHome);
    finish();
  }
}
