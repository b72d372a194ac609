/*
 * Holds the account data of the last sync and serves it to the rest of the app. Store reads
 * account.json from the app's files directory when it is built. After that, update writes each new
 * sync to a temporary file, renames it over the old one and rebuilds the offer and purchase
 * indexes by id in load. Every reader goes through Store's lock, so none sees a half-rebuilt
 * index. Limiter keeps sign-up times per number in its own preferences file, apart from the
 * account data.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The account (service 5 of the ServiceLocator): the store keeps the last synced account data
 * in app storage (offers, purchases, sections, settings, location offers), the dispatcher
 * serves offers, lifestyle sections and images to the screens, the limiter counts sign-up
 * attempts per number.
 */
public final class AccountManager
{
    /**
     * Name of the file in the app's files directory; update also writes a sibling with a .tmp
     * suffix next to it.
     */
    static final String FILE = "account.json";

    /** The account data of the last sync, kept in the file account.json of the app. */
    public static final class Store
    {
        private final File file;
        /**
         * Starts empty, so the getters work before any sync or when the stored file is unreadable;
         * load replaces it as a whole.
         */
        private JSONObject data = new JSONObject();
        /**
         * Indexes rebuilt from data by load, keyed by the id each offer or purchase reports; a
         * duplicate id keeps the later entry of the array.
         */
        private final HashMap<String, Offer> offers = new HashMap<String, Offer>();
        private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();

        Store(Context context)
        {
            file = new File(context.getFilesDir(), FILE);
            // A missing file leaves the store empty; an unreadable or malformed one is only
            // logged, so construction never throws.
            if (file.exists())
            {
                try
                {
                    load(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                }
                catch (IOException | JSONException e)
                {
                    Log.e("AccountManager", "stored account data unreadable", e);
                }
            }
        }

        /** Takes the account data of a sync and keeps it in the file. */
        public synchronized void update(JSONObject account) throws IOException
        {
            // Writing to a temporary file and renaming it over the real one means a failed write
            // leaves the previous account.json in place.
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try
            {
                out.write(account.toString().getBytes(StandardCharsets.UTF_8));
            }
            finally
            {
                // Closed even when the write throws, so the exception propagates without leaving
                // the stream open.
                out.close();
            }
            // The in-memory data changes only after the file is in place, so memory and disk stay
            // in step when the rename fails.
            if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
            load(account);
        }

        private synchronized void load(JSONObject account)
        {
            data = account;
            // Cleared first so offers or purchases that are absent from the new sync do not
            // linger.
            offers.clear();
            purchases.clear();
            JSONArray a = account.optJSONArray("offers");
            // The a != null test covers a sync without this array: the loop then runs zero times.
            for (int i = 0; a != null && i < a.length(); i++)
            {
                Offer o = new Offer(a.optJSONObject(i));
                offers.put(o.getId(), o);
            }
            a = account.optJSONArray("purchases");
            for (int i = 0; a != null && i < a.length(); i++)
            {
                Purchase p = new Purchase(a.optJSONObject(i));
                purchases.put(p.getId(), p);
            }
        }

        /** The whole account data of the last sync. */
        public synchronized JSONObject getData()
        {
            // Returns the live object, not a copy.
            return data;
        }

        public synchronized HashMap<String, Offer> getOffers()
        {
            // A copy of the map, so callers can iterate while a sync rebuilds the index; the Offer
            // objects in it are shared.
            return new HashMap<String, Offer>(offers);
        }

        public synchronized Offer getOffer(String id)
        {
            // Null when the id is not among the offers of the last sync.
            return offers.get(id);
        }

        /** Offers that have not ended. */
        public synchronized HashMap<String, Offer> getAvailableOffers()
        {
            HashMap<String, Offer> available = new HashMap<String, Offer>();
            for (Offer o : offers.values())
            {
                if (!o.isExpired()) available.put(o.getId(), o);
            }
            return available;
        }

        public synchronized HashMap<String, Purchase> getPurchases()
        {
            return new HashMap<String, Purchase>(purchases);
        }

        public synchronized Purchase getPurchase(int id)
        {
            // Purchase ids are kept as strings, so the int is converted first; for example 42
            // looks up "42".
            return purchases.get(String.valueOf(id));
        }

        /** Purchases of offers that cover the app with this package name. */
        public synchronized ArrayList<Purchase> getPurchasesFor(String pkg)
        {
            ArrayList<Purchase> list = new ArrayList<Purchase>();
            for (Purchase p : purchases.values())
            {
                Offer o = offers.get(p.getOfferId());
                // Purchases whose offer is absent from the sync are left out, since their packages
                // are unknown.
                if (o != null && o.getPackages().contains(pkg)) list.add(p);
            }
            return list;
        }

        public synchronized ArrayList<Purchase> getActivePurchases()
        {
            ArrayList<Purchase> list = new ArrayList<Purchase>();
            for (Purchase p : purchases.values())
            {
                // Only purchases with status 2 are returned.
                if (p.getStatus() == 2) list.add(p);
            }
            return list;
        }

        /** Offer id to the ids of its bonus offers. */
        public synchronized HashMap<String, ArrayList<String>> getBonusMap()
        {
            HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
            for (Offer o : offers.values())
            {
                ArrayList<String> bonus = o.getBonusIds();
                // Offers without bonus ids are left out, so every list in the map is non-empty.
                if (!bonus.isEmpty()) map.put(o.getId(), bonus);
            }
            return map;
        }

        public synchronized JSONObject getSettings()
        {
            JSONObject settings = data.optJSONObject("settings");
            // An empty object when settings are absent, so the getters below fall back to their
            // defaults.
            return settings != null ? settings : new JSONObject();
        }

        /** The network generation of the subscription (3, 4), setting "bearer". */
        public int getBearerId()
        {
            // 0 when the setting is absent or is not a number.
            return getSettings().optInt("bearer");
        }

        /** The provider and category last chosen, "provider:category" or "provider". */
        public String getLastSelection()
        {
            // Null, not an empty string, when no selection is stored.
            return getSettings().optString("selection", null);
        }

        public synchronized JSONArray getLocationOffers()
        {
            JSONArray a = data.optJSONArray("locationOffers");
            // An empty array when the sync had none, so callers need no null check.
            return a != null ? a : new JSONArray();
        }
    }

    /** Sign-up attempts per number: allowed until LIMIT attempts within WINDOW ms. */
    public static final class Limiter
    {
        /**
         * With LIMIT 3 and WINDOW one hour, a fourth attempt within 60 minutes of the first is
         * refused.
         */
        static final int LIMIT = 3;
        static final long WINDOW = 60L * 60L * 1000L;

        private final SharedPreferences prefs;

        Limiter(Context context)
        {
            prefs = context.getSharedPreferences("signup_limiter", Context.MODE_PRIVATE);
        }

        /** Counts this attempt if it is allowed. */
        public synchronized boolean isAllowed(String number)
        {
            long now = System.currentTimeMillis();
            StringBuilder kept = new StringBuilder();
            int count = 0;
            // Stored as comma-separated millisecond times. A number never seen gives the empty
            // string, which splits into one empty token that is skipped below.
            for (String t : prefs.getString(number, "").split(","))
            {
                // Times at least WINDOW old are dropped, so only the current window counts: at
                // 10:30 an attempt from 09:30 is dropped and one from 09:45 is kept.
                if (t.isEmpty() || now - Long.parseLong(t) >= WINDOW) continue;
                kept.append(t).append(',');
                count++;
            }
            // A refused attempt is not recorded, and the pruned list is not saved either, so
            // refusals do not extend the wait.
            if (count >= LIMIT) return false;
            kept.append(now);
            // apply writes to disk later, but the in-memory preferences hold the new value at
            // once, so the next call counts this attempt.
            prefs.edit().putString(number, kept.toString()).apply();
            return true;
        }
    }

    public final Store store;
    public final Dispatcher dispatcher;
    public final Limiter limiter;

    AccountManager(Context context)
    {
        // The store is built first because the dispatcher is built on it.
        store = new Store(context);
        dispatcher = new Dispatcher(store);
        limiter = new Limiter(context);
    }
}
