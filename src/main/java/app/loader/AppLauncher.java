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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static helpers that open an offer as an installed app, a store or download link, or an in-app
 * web page. Each one first checks the VPN service state.
 */
public final class AppLauncher
{    
    private ExpandState settings;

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
     * Starts all time counters at zero. The no-arg constructor leaves settings null and code 0.
     */
    public AppLauncher(ExpandState paramAppSubscribeScreen, int paramInt)
    {
      this.settings = paramAppSubscribeScreen;
      this.code = paramInt;
      this.timeMillis = 0L;
      this.startMillis = 0L;
      this.endMillis = 0L;
      this.lastMillis = 0L;
      this.totalMillis = 0L;
    }

    /**
     * Offline while not connected: launch at once. Not connected and not prepared: ask to start
     * the service. Otherwise: launch with the real states.
     */
    public static void openApp(Activity activity, OfferInfo paramOffer, boolean paramBoolean)
    {
      VpnManager localVpnManager = (VpnManager)ServiceLocator.getInstance(activity).getService(3);
      boolean bool1 = localVpnManager.status.isRunning();
      boolean bool2 = localVpnManager.status.isConnected();
      if ((!bool2) && (!NetworkUtils.isOnline()))
      {
        // Passes connected as true, so launchApp checks the state only if the service is running.
        launchApp(activity, paramOffer, true, bool1);
      }
      else if ((!bool2) && (!VpnManager.isPrepared()) && (!bool2))
      {
        BaseDialog localBaseDialog = new BaseDialog(activity, R.string.start_service_dialog, paramBoolean);
        localBaseDialog.setCanceledOnTouchOutside(false);
        localBaseDialog.show();
      }
      else
      {
        launchApp(activity, paramOffer, bool2, bool1);
      }
    }

    /**
     * info.imageUrl is used as the package name. If no launch intent exists, the method does
     * nothing.
     */
    private static void launchApp(Activity paramActivity, OfferInfo info, boolean paramBoolean1, boolean paramBoolean2)
    {
      Intent localIntent = paramActivity.getPackageManager().getLaunchIntentForPackage(info.imageUrl);
      if (localIntent != null)
      {
        AnalyticsLogger localAnalyticsLogger = ServiceLocator.getAnalyticsLogger(paramActivity);
        // The state check runs if the service is running or not connected. Only state 1 launches
        // directly; any other state goes through StoreLaunchDialog.
        if ((paramBoolean2) || (!paramBoolean1))
        {
          if (BasicService.get(paramActivity, info.imageUrl).getState() == 1)
          {
            localAnalyticsLogger.tracker.track(info.code, Integer.valueOf(30));
            paramActivity.startActivity(localIntent);
            Analytics.track(Analytics.CATEGORY_OFFER, Analytics.ACTION_LAUNCH, info.title);
          }
          else
          {
            new StoreLaunchDialog(paramActivity, info, false, true, paramBoolean1, localIntent).show();
          }
        }
        else
        {
          localAnalyticsLogger.tracker.track(info.code, Integer.valueOf(30));
          paramActivity.startActivity(localIntent);
          Analytics.track(Analytics.CATEGORY_OFFER, Analytics.ACTION_LAUNCH, info.title);
        }
      }
    }

    public static void openStoreLink(Activity activity, OfferInfo paramOffer, boolean paramBoolean)
    {
      boolean bool1 = false;
      VpnManager localVpnManager = (VpnManager)ServiceLocator.getInstance(activity).getService(3);
      boolean bool2 = localVpnManager.status.isRunning();
      boolean bool3 = localVpnManager.status.isConnected();
      // Unlike openApp, this asks to start the service even when offline.
      if ((!VpnManager.isPrepared()) && (!bool3))
      {
        BaseDialog localBaseDialog = new BaseDialog(activity, R.string.start_service_dialog, paramBoolean);
        localBaseDialog.setCanceledOnTouchOutside(false);
        localBaseDialog.show();
      }
      else
      {
        boolean bool4;
        if (paramOffer.name.startsWith("market://details"))
          bool4 = true;
        else
          bool4 = false;
        if ((bool4) && (!StoreLaunchDialog.isStoreAvailable(activity)))
        {
          BaseDialog localBaseDialog2 = new BaseDialog(activity, -1, R.string.install_store_not_found);
          localBaseDialog2.setCanceledOnTouchOutside(false);
          localBaseDialog2.show();
        }
        else
        {
          String str;
          // The referrer is appended with '&', so the link must already carry a query such as
          // ?id=. The inner '=' and '&' are percent-encoded so the referrer stays one parameter.
          if (bool4)
            str = paramOffer.name + "&referrer=utm_source%3D" + activity.getResources().getString(R.string.playstore_referrer_source) + "%26utm_medium%3D" + activity.getResources().getString(R.string.playstore_referrer_medium);
          else
            str = paramOffer.name;

          Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(str));
          if (bool4)
          {
            // route the link to the Play Store app when it can handle it
            Iterator<ResolveInfo> localIterator = activity.getPackageManager().queryIntentActivities(localIntent, 0).iterator();
            while (localIterator.hasNext())
            {
              ResolveInfo localResolveInfo = localIterator.next();
              if (localResolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
              {
                ActivityInfo localActivityInfo = localResolveInfo.activityInfo;
                ComponentName localComponentName = new ComponentName(localActivityInfo.applicationInfo.packageName, localActivityInfo.name);
                localIntent.setFlags(270532608);
                localIntent.setComponent(localComponentName);
                break;
              }
            }
          }
          // Start directly when the service is stopped but connected, or when offline. Otherwise,
          // check the store and download providers first.
          if (((!bool2) && (bool3)) || (!NetworkUtils.isOnline()))
          {
            Analytics.track(Analytics.CATEGORY_OFFER, Analytics.ACTION_STORE, paramOffer.title);
            activity.startActivity(localIntent);
          }
          else
          {
            if (bool4)
            {
              BasicService localBasicService1 = BasicService.get(activity, "com.android.vending");
              if (localBasicService1 == null)
              {
                BaseDialog localBaseDialog1 = new BaseDialog(activity, -1, R.string.install_store_not_found);
                localBaseDialog1.setCanceledOnTouchOutside(false);
                localBaseDialog1.show();
                return;
              }
              // bool1 stays false for non-market links, so only the download provider is checked
              // for them.
              bool1 = localBasicService1.getState() != 1;
            }
            BasicService localBasicService2 = BasicService.get(activity, "com.android.providers.downloads");
            if (localBasicService2 == null)
            {
              BaseDialog localBaseDialog = new BaseDialog(activity, -1, R.string.install_store_not_found);
              localBaseDialog.setCanceledOnTouchOutside(false);
              localBaseDialog.show();
            }
            else
            {
              boolean bool5 = localBasicService2.getState() != 1;
              // The dialog is shown if either provider is not in state 1, or if there is no
              // connection.
              if ((bool1) || (bool5) || (!bool3))
              {
                new StoreLaunchDialog(activity, paramOffer, true, false, bool3, localIntent).show();
              }
              else
              {
                activity.startActivity(localIntent);
              }
            }
          }
        }
      }
    }

    /**
     * Opens an offer in WebActivity. The service prompt appears only when not connected, online
     * and not prepared.
     */
    public static void openWeb(Activity activity, Offer offer, OfferInfo paramOffer)
    {
      VpnManager localVpnManager = (VpnManager)ServiceLocator.getInstance(activity).getService(3);
      boolean bool = localVpnManager.status.isConnected();
      if ((!bool) && (NetworkUtils.isOnline()) && (!VpnManager.isPrepared()))
      {
        BaseDialog localBaseDialog = new BaseDialog(activity, R.string.start_service_dialog, false);
        localBaseDialog.setCanceledOnTouchOutside(false);
        localBaseDialog.show();
      }
      else
      {
        startWebActivity(activity, offer, paramOffer);
      }
    }

    /**
     * Builds the allowed-URL list: terms first, then each string in the JSON array held in status.
     */
    private static void startWebActivity(Activity activity, Offer offer, OfferInfo paramOffer)
    {
      ArrayList<String> allowed = new ArrayList<String>();
      allowed.add(paramOffer.terms);
      try
      {
        JSONArray localJSONArray = new JSONArray(paramOffer.status);
        for (int i = 0; i < localJSONArray.length(); i++)
          allowed.add(localJSONArray.getString(i));
      }
      catch (JSONException localJSONException1)
      {
      }
      ServiceLocator.getAnalyticsLogger(activity).tracker.track(paramOffer.code, Integer.valueOf(32));
      Intent i = new Intent(activity, WebActivity.class);
      // Required because the activity is started from the application context rather than an
      // activity.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      i.putStringArrayListExtra("allowed", allowed);
      i.putExtra("base", paramOffer.terms);
      i.putExtra("name", paramOffer.title);
      i.putExtra("app_id", paramOffer.code);
      i.putExtra("camp_id", offer.getId());
      // Bit 4 of type turns the proxy on. For example, type 5 gives true and type 3 gives false.
      i.putExtra("proxy", (paramOffer.type & 4) != 0);
      Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.start_web) + " " + paramOffer.title, android.widget.Toast.LENGTH_SHORT).show();
      activity.getApplicationContext().startActivity(i);
    }

    /**
     * Returns false for an unknown package instead of throwing.
     */
    public static boolean isPackageInstalled(Activity activity, String paramString)
    {
      PackageManager localPackageManager = activity.getPackageManager();
      try
      {
        PackageInfo localPackageInfo = localPackageManager.getPackageInfo(paramString, 0);
        if (localPackageInfo != null)
          return true;
      }
      catch (PackageManager.NameNotFoundException localNameNotFoundException)
      {
      }
      return false;
    }
}
