/*
 * Keeps a single process-wide registry of notification topics and carrier records. getInstance
 * builds it, and the constructor loads them from two SQLite tables (TT for topics, MT for records)
 * into in-memory maps. The constructor also restores the token and the last upload and subscribe
 * times from Prefs. Its last step is syncIfNeeded, which may start a service looked up by class
 * name once the upload interval has passed, or start a LogUploader when topics need resubscribing
 * or records are pending. Topic changes are guarded by topicLock and record changes by entryLock,
 * and each added or changed item is written to both its map and its table.
 */
package app.loader;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationRegistry
{

    /**
     * Set once inside the class lock in getInstance. It is volatile so that the unsynchronized
     * first null check sees a fully built instance.
     */
    private static volatile NotificationRegistry instance = null;
    static Object classLock = new Object();
    /**
     * Clock.nowMillis of the last upload, persisted as lf.de.not_tk_last_ul. The value 0 makes
     * syncIfNeeded see the interval as passed once the current time exceeds it.
     */
    public long lastUploadTime = 0;
    /**
     * Persisted as lf.de.not_tp_last_sub. subscribeTopics resets it to 0 on failure so that the
     * next sync retries.
     */
    public long lastSubscribeTime = 0;
    int tokenVersion = 1;
    /**
     * Becomes true only after a constructor call in getInstance has returned.
     */
    public static boolean initialized = false;
    /**
     * Any object with a public OnEvent(int, Bundle) method. addEntry calls it by reflection, and
     * null means nobody is told.
     */
    public Object listener = null;
    public final Context context;
    public String token = null;
    private SQLiteOpenHelper dbHelper = null;
    public SQLiteDatabase database = null;
    /**
     * Guards entries and pendingIds in the record methods below.
     */
    public Object entryLock = new Object();
    /**
     * Records keyed by CarrierRecord.key, mirroring the MT table.
     */
    public HashMap<String, CarrierRecord> entries = null;
    /**
     * Keys of records still to send. loadEntries and setEntryState add a key when sentIndex is
     * below latestIndex, while addEntry adds every new key.
     */
    public HashSet<String> pendingIds = null;
    /**
     * Counts records whose latestIndex is below 2 and whose version has its lowest bit set. It
     * grows on load and on add and is never decreased here.
     */
    public int pendingCount = 0;
    private Object topicLock = new Object();
    /**
     * Topics keyed by id, mirroring the TT table and guarded by topicLock.
     */
    HashMap<String, TopicEntry> topics = null;

    private NotificationRegistry(Context ctx) throws Throwable
    {
        context = ctx;
        this.token = Prefs.get("lf.de.not_tk");
        this.lastUploadTime = Prefs.get("lf.de.not_tk_last_ul", 0L, Long.class);
        this.lastSubscribeTime = Prefs.get("lf.de.not_tp_last_sub", 0L, Long.class);
        this.tokenVersion = Prefs.get("lf.de.not_tp_ver", 1, Integer.class);

        try
        {
            try
            {
                // Builds the helper by reflection with the context and opens a writable database
                // through it. Reflection wraps failures, so the cause is rethrown, which lets a
                // SQLException reach the outer catch.
                dbHelper = (SQLiteOpenHelper) ClassLoaderAccess.loadClass("o.\u0501").getDeclaredConstructor(Context.class).newInstance(ctx);
                database = (SQLiteDatabase) ClassLoaderAccess.loadClass("o.\u0501").getMethod("getWritableDatabase").invoke(dbHelper);
            }
            catch(Throwable t)
            {
                throw t.getCause();
            }
        }
        catch(SQLException t)
        {
            // reopen the database once if opening it failed
            if (dbHelper != null)
            {
                // On a SQLException the helper is closed and asked for a writable database once
                // more. A second failure propagates out of the constructor.
                try
                {
                    ClassLoaderAccess.loadClass("o.\u0501").getMethod("close").invoke(dbHelper);
                    database = (SQLiteDatabase) ClassLoaderAccess.loadClass("o.\u0501").getMethod("getWritableDatabase").invoke(dbHelper);
                }
                catch(Throwable e)
                {
                    throw e.getCause();
                }
            }
        }
        // The maps must exist before loading because loadTopics and loadEntries fill them
        // directly. The sync runs last so that it sees the loaded topics and pending keys.
        this.topics = new HashMap<>();
        loadTopics();
        this.entries = new HashMap<>();
        this.pendingIds = new HashSet<>();
        loadEntries();
        syncIfNeeded();
    }

    /**
     * Double-checked lazy creation. A null context returns null without building anything. If the
     * constructor throws, instance stays null, so a later call tries again.
     */
    public static NotificationRegistry getInstance(Context ctx) throws Throwable
    {
        if (instance == null)
        {
            synchronized (NotificationRegistry.class)
            {
                if (instance == null)
                {
                    if (ctx == null)
                        return null;

                    instance = new NotificationRegistry(ctx);
                    initialized = true;
                }
            }
        }
        return instance;
    }

    public final void syncIfNeeded() throws Throwable
    {
        // Nothing happens unless Google Play services report SUCCESS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context) != ConnectionResult.SUCCESS)
        {
            return;
        }
        long interval = SyncConfig.getInterval();
        long timestamp = Clock.nowMillis();

        // Example: with an interval of 3600000, lastUploadTime 0 and a current time above 3600000,
        // needUpload is true. In that case only the service is started, and the subscribe and
        // pending branch is skipped on this call.
        boolean havePending = (pendingIds != null && pendingIds.size() > 0);
        boolean needUpload = timestamp - this.lastUploadTime > interval;
        // Subscribing is considered only when the topic map exists and its own interval has
        // passed.
        boolean needSubscribe = (topics != null && (timestamp - this.lastSubscribeTime > interval));

        if (needUpload)
        {
            // When offline, this call does no work at all rather than falling through to the other
            // branch.
            if (!NetworkStateReceiver.isConnected(context))
                return;

            Class intentServiceClass = null;
            // A missing service class is ignored, so the upload step then does nothing.
            try
            {
                intentServiceClass = Class.forName("com.brirevio.dataeyesdk.NotificationRegIntentService");
            }
            catch (ClassNotFoundException e)
            {
            }

            if (intentServiceClass != null)
            {
                Intent intent = new Intent(context, intentServiceClass);
                context.startService(intent);
            }
        }
        else if (needSubscribe || havePending)
        {
            if (!NetworkStateReceiver.isConnected(context))
                return;

            new LogUploader(this).start();
        }
    }

    /**
     * Returns null when offline or when InstanceID.getToken throws; otherwise it returns the token
     * for the given sender string and the GCM scope. The result is not stored in the token field
     * here.
     */
    public final String fetchGcmToken() throws Throwable
    {
        if (!NetworkStateReceiver.isConnected(context))
            return null;

        String gcmToken = null;
        try
        {
            InstanceID instanceID = InstanceID.getInstance(context);
            gcmToken = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    "GCM",
                    null);
        }
        catch (Exception e)
        {
        }

        return gcmToken;
    }

    /**
     * Static bridge so that other classes in the package can reach the private parser.
     */
    static boolean addTopics(NotificationRegistry registry, String json)
    {
        return registry.addTopicsFromJson(json);
    }

    /**
     * Parses a JSON array of objects. Each object whose "i" value is not yet a key becomes a
     * TopicEntry, is put in the map and is inserted as a TT row. Duplicate ids are skipped. A
     * parse error ends the loop but keeps the topics added before it. The method returns true if
     * at least one topic was added.
     */
    private boolean addTopicsFromJson(String json)
    {
        boolean hasChanged = false;
        synchronized (topicLock)
        {
            try
            {
                JSONArray list = new JSONArray(json);
                String id;

                TopicEntry topic = null;
                JSONObject obj = null;
                for (int i = 0; i < list.length(); ++i)
                {
                    obj = list.getJSONObject(i);
                    id = obj.getString("i");
                    if (!topics.containsKey(id))
                    {
                        hasChanged = true;
                        topic = new TopicEntry(obj);
                        topics.put(id, topic);

                        ContentValues values = new ContentValues();
                        values.put("ID", topic.id);
                        values.put("NA", topic.name);
                        values.put("AO", topic.autoOpen ? 1 : 0);
                        values.put("OO", topic.optedOut);
                        database.insert("TT", null, values);
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        return hasChanged;
    }

    /**
     * Subscribes the stored token to every topic id through GcmPubSub. An empty map counts as
     * success and leaves lastSubscribeTime unchanged. On the first exception, the time and its
     * pref are reset to 0 and false is returned; subscriptions made before the failure are not
     * undone.
     */
    final boolean subscribeTopics()
    {
        if (topics == null || topics.isEmpty() || topics.equals("{}"))
        {
            // nothing to do
            return true;
        }
        try
        {
            GcmPubSub pubSub = GcmPubSub.getInstance(context);
            for (String id : topics.keySet())
                pubSub.subscribe(token, id, null);
        }
        catch (Exception e)
        {
            // retry later
            lastSubscribeTime = 0;
            Prefs.put("lf.de.not_tp_last_sub", 0);
            return false;
        }
        lastSubscribeTime = Clock.nowMillis();
        Prefs.put("lf.de.not_tp_last_sub", lastSubscribeTime);
        return true;
    }

    /**
     * Returns the same map object that addTopicsFromJson and updateTopicFlag change; the lock
     * covers only the read of the field.
     */
    public final HashMap<String, TopicEntry> getTopics()
    {
        synchronized (topicLock)
        {
            return topics;
        }
    }

    /**
     * Changes optedOut only for a known topic with autoOpen set. When the flag actually changes,
     * it returns whether the TT update touched a row; otherwise it returns true, also for unknown
     * ids. The map keeps the new value even if no row is updated. Example: an autoOpen topic with
     * optedOut false and a call with true updates both the map and the row.
     */
    public final boolean updateTopicFlag(String id, boolean optedOut)
    {
        synchronized (topicLock)
        {
            TopicEntry entry;
            if (topics.containsKey(id))
            {
                entry = topics.get(id);
                if (!entry.autoOpen)
                    return true;
                if (entry.optedOut != optedOut)
                {
                    entry.optedOut = optedOut;

                    ContentValues values = new ContentValues();
                    values.put("ID", entry.id);
                    values.put("NA", entry.name);
                    values.put("AO", entry.autoOpen ? 1 : 0);
                    values.put("OO", entry.optedOut ? 1 : 0);
                    return (database.update("TT", values, "ID=?", new String[] { entry.id }) > 0);
                }
            }
        }
        return true;
    }

    /**
     * A key that is already present is ignored. A new record is put in the map and inserted into
     * MT. It is counted in pendingCount when latestIndex is below 2 and version is odd, and it is
     * added to pendingIds whatever its indexes are.
     */
    public final void addEntry(CarrierRecord entry)
    {
        synchronized (entryLock)
        {
            if (!entries.containsKey(entry.key))
            {
                entries.put(entry.key, entry);

                ContentValues values = new ContentValues();
                values.put("MI", entry.key);
                values.put("TP", entry.name);
                values.put("TT", entry.region);
                values.put("SU", entry.networkName);
                values.put("DA", entry.networkId);
                values.put("DS", entry.version);
                values.put("TI", entry.timestamp);
                values.put("ST", entry.latestIndex);
                values.put("FS", entry.sentIndex);
                database.insert("MT", null, values);
                if (entry.latestIndex < 2)
                {
                    if ((entry.version & 0x01) != 0)
                        pendingCount++;
                }
                pendingIds.add(entry.key);

                Bundle bundle = new Bundle();
                bundle.putString("id", entry.key);
                try
                {
                    // The listener gets event 1 with the key under "id" while entryLock is still
                    // held. A failure is only logged and does not undo the insert.
                    if (listener != null)
                        listener.getClass().getMethod("OnEvent", int.class, Bundle.class).invoke(listener, 1, bundle);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("NotificationManagement", "failed to fire error due to " + e.toString());
                }
            }
        }
    }

    /**
     * Returns the live map; the lock covers only the read of the field.
     */
    public final HashMap<String, CarrierRecord> getEntries()
    {
        synchronized (entryLock)
        {
            return entries;
        }
    }

    /**
     * A null or empty id returns null without taking the lock, and an unknown id also returns
     * null.
     */
    public final CarrierRecord getEntry(String id)
    {
        if (id == null || id.isEmpty())
            return null;

        synchronized (entryLock)
        {
            return entries.get(id);
        }
    }

    /**
     * Sets sentIndex on a known record and keeps pendingIds in step with the rule that a key is
     * pending while sentIndex is below latestIndex. Example: with latestIndex 3, state 2 adds the
     * key and state 3 removes it. The same state, or a null, empty or unknown id, changes nothing.
     */
    public final void setEntryState(String id, int state)
    {
        synchronized (entryLock)
        {
            if (id == null || id.isEmpty())
                return;

            if (!entries.containsKey(id))
                return;

            CarrierRecord e = entries.get(id);

            if (e.sentIndex == state)
                return;

            e.sentIndex = state;
            if (e.sentIndex < e.latestIndex)
                pendingIds.add(id);
            else
                pendingIds.remove(id);

            updateEntry(e);
        }
    }

    /**
     * Writes every column of the record to the MT row with the same key. It takes no lock itself,
     * and a record with no row is left unwritten.
     */
    public final void updateEntry(CarrierRecord entry)
    {
        ContentValues values = new ContentValues();
        values.put("MI", entry.key);
        values.put("TP", entry.name);
        values.put("TT", entry.region);
        values.put("SU", entry.networkName);
        values.put("DA", entry.networkId);
        values.put("DS", entry.version);
        values.put("TI", entry.timestamp);
        values.put("ST", entry.latestIndex);
        values.put("FS", entry.sentIndex);
        database.update("MT", values, "MI=?", new String[] { entry.key });
    }

    /**
     * Reads all TT rows ordered by ID into topics; AO and OO count as true when above 0. A row
     * that fails to read is skipped, and a query failure leaves the map holding whatever was read.
     */
    private void loadTopics()
    {
        Cursor cur = null;
        try
        {
            cur = database.query("TT", null, null, null, null, null, "ID");
            TopicEntry entry = null;
            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                try
                {
                    entry = new TopicEntry();
                    entry.id = cur.getString(cur.getColumnIndex("ID"));
                    entry.name = cur.getString(cur.getColumnIndex("NA"));
                    entry.autoOpen = cur.getInt(cur.getColumnIndex("AO")) > 0;
                    entry.optedOut = cur.getInt(cur.getColumnIndex("OO")) > 0;
                    topics.put(entry.id, entry);
                }
                catch (Exception e)
                {
                }
                cur.moveToNext();
            }
            cur.close();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (cur != null)
                cur.close();
        }
    }

    /**
     * Reads all MT rows ordered by MI into entries. pendingCount is rebuilt with addEntry's rule
     * and pendingIds with the sentIndex-below-latestIndex rule. Example: ST 2, FS 1 and DS 3 put
     * the key in pendingIds but not in pendingCount, because latestIndex is not below 2.
     */
    private void loadEntries()
    {
        Cursor cur = null;
        try
        {
            cur = database.query("MT", null, null, null, null, null, "MI");
            CarrierRecord entry = null;
            cur.moveToFirst();
            while (!cur.isAfterLast())
            {
                try
                {
                    entry = new CarrierRecord();
                    entry.key = cur.getString(cur.getColumnIndex("MI"));
                    entry.name = cur.getString(cur.getColumnIndex("TP"));
                    entry.region = cur.getString(cur.getColumnIndex("TT"));
                    entry.networkName = cur.getString(cur.getColumnIndex("SU"));
                    entry.networkId = cur.getString(cur.getColumnIndex("DA"));
                    entry.timestamp = cur.getLong(cur.getColumnIndex("TI"));
                    entry.latestIndex = cur.getInt(cur.getColumnIndex("ST"));
                    entry.version = cur.getInt(cur.getColumnIndex("DS"));
                    entry.sentIndex = cur.getInt(cur.getColumnIndex("FS"));
                    entries.put(entry.key, entry);
                    if (entry.latestIndex < 2)
                    {
                        if ((entry.version & 0x01) != 0)
                            pendingCount++;
                    }
                    if (entry.sentIndex < entry.latestIndex)
                        pendingIds.add(entry.key);
                }
                catch (Exception e)
                {
                }
                cur.moveToNext();
            }
            cur.close();
        }
        catch (Exception ex)
        {
        }
        finally
        {
            if (cur != null)
                cur.close();
        }
    }
}
