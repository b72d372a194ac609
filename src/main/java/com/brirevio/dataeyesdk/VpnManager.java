package com.brirevio.dataeyesdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import app.loader.AccountManager;
import app.loader.ServiceLocator;
import app.loader.ServiceStore;

/**
 * The app's facade over DataEyeVpnService (service 3 of the ServiceLocator): its running and
 * connected state, starting and stopping it, the user's VPN and blocking switches, the block
 * rules per service id, and the settings and features of the synced account data.
 */
public class VpnManager
{
    static final String PREF_ENABLED = "lf.de.vpn_enabled";
    static final String PREF_BLOCKING = "lf.de.blocking";
    static final String PREF_APP_ID = "lf.de.app_id";

    /** Running and connected state of the service. */
    public final class Status
    {
        public boolean isRunning()
        {
            return DataEyeVpnService.running;
        }

        /** The VPN interface is established. */
        public boolean isConnected()
        {
            return DataEyeVpnService.connected;
        }
    }

    /** Starts and stops the service and changes the block rules of a service. */
    public final class Controller
    {
        public void start()
        {
            prefs().edit().putBoolean(PREF_ENABLED, true).apply();
            context.startService(new Intent(context, DataEyeVpnService.class));
        }

        public void stop()
        {
            prefs().edit().putBoolean(PREF_ENABLED, false).apply();
            context.startService(new Intent(context, DataEyeVpnService.class).setAction(DataEyeVpnService.ACTION_STOP));
        }

        public boolean isRunning()
        {
            return DataEyeVpnService.running;
        }

        /** Blocks the service with this id and applies it to the rules. */
        public void block(int serviceId)
        {
            services().setBlocked(serviceId, true);
            serviceRules.update(serviceId);
        }

        /** Re-reads the block state of the service with this id into the rules. */
        public void refresh(int serviceId)
        {
            serviceRules.update(serviceId);
        }
    }

    /** The user's VPN switch. */
    public final class State
    {
        public boolean isEnabled()
        {
            return prefs().getBoolean(PREF_ENABLED, false);
        }
    }

    /** Block rules per service id, as the service applies them. */
    public final class ServiceRules
    {
        private final HashMap<Integer, Boolean> rules = new HashMap<Integer, Boolean>();

        public synchronized void update(int serviceId)
        {
            rules.put(serviceId, services().isBlocked(serviceId));
        }

        /** Traffic of the service is dropped: blocking is on and its rule says blocked. */
        public synchronized boolean isBlocked(int serviceId)
        {
            Boolean blocked = rules.get(serviceId);
            // An unblocked rule reads the store again: a temporary unblock may have ended.
            if (blocked == null || !blocked) blocked = services().isBlocked(serviceId);
            return blocked && isBlocking();
        }
    }

    public final Status status = new Status();
    public final Controller controller = new Controller();
    public final State state = new State();
    public final ServiceRules serviceRules = new ServiceRules();

    private final Context context;

    public VpnManager(Context context)
    {
        this.context = context;
    }

    private SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private ServiceStore services()
    {
        return ((app.loader.ServiceHolder) ServiceLocator.getInstance(context).getService(1)).store;
    }

    /** Blocking on or off, for every service at once. */
    public void setBlocking(boolean on)
    {
        prefs().edit().putBoolean(PREF_BLOCKING, on).apply();
    }

    public boolean isBlocking()
    {
        return prefs().getBoolean(PREF_BLOCKING, true);
    }

    /** Keeps the app id the SDK was started with; the analytics label names it. */
    public static void configure(Context context, String appId, String appKey)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_APP_ID, appId).apply();
    }

    public static String getAnalyticsLabel(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_APP_ID, context.getPackageName());
    }

    private static JSONObject settings()
    {
        AccountManager account = (AccountManager) ServiceLocator.getInstance(null).getService(5);
        return account.store.getSettings();
    }

    /** A value of the synced settings as text, or null. */
    public static String getSetting(String key)
    {
        JSONObject settings = settings();
        return settings.has(key) && !settings.isNull(key) ? settings.optString(key) : null;
    }

    /** A feature is on when the settings' "features" list names it. */
    public static boolean isFeatureEnabled(String feature)
    {
        JSONArray features = settings().optJSONArray("features");
        if (features == null) return false;
        for (int i = 0; i < features.length(); i++)
        {
            if (feature.equals(features.optString(i))) return true;
        }
        return false;
    }

    public static String getCoreMagic(Context context)
    {
        return getSetting("core.magic");
    }

    public static String getCoreUrl(Context context)
    {
        return getSetting("core.url");
    }

    /** The user has allowed this app to run a VPN. */
    public static boolean isPrepared()
    {
        return VpnService.prepare(ServiceLocator.getInstance(null).getContext()) == null;
    }

    public static boolean isRunning()
    {
        return DataEyeVpnService.running;
    }
}
