/*
 * Launches an offer in one of three ways: an installed app, a store or web link, or the in-app
 * WebActivity. Each public entry point first reads the VPN manager's running and connected status,
 * and may check whether the device is online. While the VPN service is unprepared and not
 * connected, it shows the start-service dialog instead. openApp and openStoreLink use BasicService
 * package states to choose between starting the intent directly and passing it to
 * StoreLaunchDialog. Instances only hold an ExpandState, a code and five millisecond counters; the
 * static methods never touch them.
 */
package app.loader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public final class AppLauncher
{    
    private ExpandState page;

    public int code;
    public long lastMillis;
    public long timeMillis;
    public long endMillis;
    public long startMillis;
    public long totalMillis;

    public AppLauncher()
    {
    }

    /**
     * Starts all time counters at zero. The no-arg constructor leaves page null and code 0.
     */
    public AppLauncher(ExpandState page, int code)
    {
      this.page = page;
      this.code = code;
      this.timeMillis = 0L;
      this.startMillis = 0L;
      this.endMillis = 0L;
      this.lastMillis = 0L;
      this.totalMillis = 0L;
    }

    public static void openApp(Activity activity, OfferInfo info, boolean closeHost)
    {
      // The status is read once here, and the same snapshot drives every branch below.
      VpnManager vpnManager = (VpnManager)ServiceLocator.getInstance(activity).getService(3);
      boolean running = vpnManager.status.isRunning();
      boolean connected = vpnManager.status.isConnected();
      // Offline without a connection still launches, but passes connected as true, so launchApp
      // checks the package state only if the VPN is running. Online but unconnected with an
      // unprepared VPN shows the start-service dialog and passes closeHost through. Every other
      // case launches with the real status.
      if (!connected && !NetworkUtils.isOnline())
      {
        launchApp(activity, info, true, running);
      }
      else if (!connected && !VpnManager.isPrepared())
      {
        BaseDialog dialog = new BaseDialog(activity, R.string.start_service_dialog, closeHost);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
      }
      else
      {
        launchApp(activity, info, connected, running);
      }
    }

    private static void launchApp(Activity activity, OfferInfo info, boolean connected, boolean running)
    {
      // info.imageUrl is passed as the package name. If that package has no launch intent, the
      // method does nothing at all.
      Intent intent = activity.getPackageManager().getLaunchIntentForPackage(info.imageUrl);
      if (intent != null)
      {
        AnalyticsLogger logger = ServiceLocator.getAnalyticsLogger(activity);
        // Starting directly needs either a connected, non-running VPN or a BasicService state of 1
        // for the package. Otherwise StoreLaunchDialog receives the ready intent. Each direct
        // start records tracker event 30 with info.code and an Analytics launch event with
        // info.title.
        if (running || !connected)
        {
          if (BasicService.get(activity, info.imageUrl).getState() == 1)
          {
            logger.tracker.track(info.code, 30);
            activity.startActivity(intent);
            Analytics.track(Analytics.CATEGORY_OFFER, Analytics.ACTION_LAUNCH, info.title);
          }
          else
          {
            // This dialog gets the flags (false, true); openStoreLink passes (true, false) for its
            // store intents.
            new StoreLaunchDialog(activity, info, false, true, connected, intent).show();
          }
        }
        else
        {
          logger.tracker.track(info.code, 30);
          activity.startActivity(intent);
          Analytics.track(Analytics.CATEGORY_OFFER, Analytics.ACTION_LAUNCH, info.title);
        }
      }
    }

    public static void openStoreLink(Activity activity, OfferInfo info, boolean closeHost)
    {
      boolean storeBlocked = false;
      VpnManager vpnManager = (VpnManager)ServiceLocator.getInstance(activity).getService(3);
      boolean running = vpnManager.status.isRunning();
      boolean connected = vpnManager.status.isConnected();
      // This is the same prepare check as openApp but without the online test, so an offline,
      // unprepared, unconnected device also gets the dialog.
      if (!VpnManager.isPrepared() && !connected)
      {
        BaseDialog dialog = new BaseDialog(activity, R.string.start_service_dialog, closeHost);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
      }
      else
      {
        boolean marketLink = info.name.startsWith("market://details");
        if (marketLink && !StoreLaunchDialog.isStoreAvailable(activity))
        {
          BaseDialog dialog = new BaseDialog(activity, -1, R.string.install_store_not_found);
          dialog.setCanceledOnTouchOutside(false);
          dialog.show();
        }
        else
        {
          String link;
          if (marketLink)
            link = info.name + "&referrer=utm_source%3D" + activity.getResources().getString(R.string.playstore_referrer_source) + "%26utm_medium%3D" + activity.getResources().getString(R.string.playstore_referrer_medium);
          else
            link = info.name;

          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
          if (marketLink)
          {
            // route the link to the Play Store app when it can handle it
            for (ResolveInfo resolveInfo : activity.getPackageManager().queryIntentActivities(intent, 0))
            {
              if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
              {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ComponentName component = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // NEW_TASK with RESET_TASK_IF_NEEDED opens the store in its own task. If no
                // resolved activity belongs to com.android.vending, the intent keeps no component
                // and no flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setComponent(component);
                break;
              }
            }
          }
          // A connected, non-running VPN, or an offline device, starts the link at once. This is
          // the only path that records the Analytics store event.
          if ((!running && connected) || !NetworkUtils.isOnline())
          {
            Analytics.track(Analytics.CATEGORY_OFFER, Analytics.ACTION_STORE, info.title);
            activity.startActivity(intent);
          }
          else
          {
            if (marketLink)
            {
              // A null BasicService for the store package stops here with the not-found dialog,
              // even though isStoreAvailable passed earlier.
              BasicService store = BasicService.get(activity, "com.android.vending");
              if (store == null)
              {
                BaseDialog dialog = new BaseDialog(activity, -1, R.string.install_store_not_found);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                return;
              }
              // storeBlocked stays false for non-market links, so only the download provider is
              // checked for them.
              storeBlocked = store.getState() != 1;
            }
            // Every remaining path also needs the download provider's BasicService. A null one
            // shows the same not-found dialog.
            BasicService downloads = BasicService.get(activity, "com.android.providers.downloads");
            if (downloads == null)
            {
              BaseDialog dialog = new BaseDialog(activity, -1, R.string.install_store_not_found);
              dialog.setCanceledOnTouchOutside(false);
              dialog.show();
            }
            else
            {
              boolean downloadsBlocked = downloads.getState() != 1;
              // Any package state other than 1, or a disconnected VPN, sends the intent through
              // StoreLaunchDialog. Only a connected VPN with both packages in state 1 starts it
              // directly.
              if (storeBlocked || downloadsBlocked || !connected)
              {
                new StoreLaunchDialog(activity, info, true, false, connected, intent).show();
              }
              else
              {
                activity.startActivity(intent);
              }
            }
          }
        }
      }
    }

    /**
     * Unlike the other entry points, the start-service dialog appears only when the device is
     * online; offline and unprepared still opens the web activity. closeHost is always false here.
     */
    public static void openWeb(Activity activity, Offer offer, OfferInfo info)
    {
      VpnManager vpnManager = (VpnManager)ServiceLocator.getInstance(activity).getService(3);
      boolean connected = vpnManager.status.isConnected();
      if (!connected && NetworkUtils.isOnline() && !VpnManager.isPrepared())
      {
        BaseDialog dialog = new BaseDialog(activity, R.string.start_service_dialog, false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
      }
      else
      {
        startWebActivity(activity, offer, info);
      }
    }

    /**
     * The allow-list starts with info.terms, which is also sent as "base". Each string from the
     * JSON array held in info.status is appended after it.
     */
    private static void startWebActivity(Activity activity, Offer offer, OfferInfo info)
    {
      ArrayList<String> allowed = new ArrayList<String>();
      allowed.add(info.terms);
      try
      {
        // Example: a status of ["a","b"] gives [terms, a, b]. If the text is not a JSON array, or
        // an element cannot be read, the list keeps what was added before the failure.
        JSONArray urls = new JSONArray(info.status);
        for (int i = 0; i < urls.length(); i++)
          allowed.add(urls.getString(i));
      }
      catch (JSONException e)
      {
      }
      ServiceLocator.getAnalyticsLogger(activity).tracker.track(info.code, 32);
      Intent intent = new Intent(activity, WebActivity.class);
      // NEW_TASK is required because the activity is started from the application context, not
      // from the activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putStringArrayListExtra("allowed", allowed);
      intent.putExtra("base", info.terms);
      intent.putExtra("name", info.title);
      intent.putExtra("app_id", info.code);
      intent.putExtra("camp_id", offer.getId());
      // proxy is true when the 4 bit of info.type is set: type 5 gives true, type 3 gives false.
      intent.putExtra("proxy", (info.type & 4) != 0);
      Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.start_web) + " " + info.title, Toast.LENGTH_SHORT).show();
      activity.getApplicationContext().startActivity(intent);
    }

    /**
     * Returns true only when getPackageInfo finds the package; NameNotFoundException maps to
     * false.
     */
    public static boolean isPackageInstalled(Activity activity, String packageName)
    {
      PackageManager packageManager = activity.getPackageManager();
      try
      {
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        if (packageInfo != null)
          return true;
      }
      catch (PackageManager.NameNotFoundException e)
      {
      }
      return false;
    }
}
