/*
 * Runs once on its own thread. It subscribes the registry's topics, then copies every pending id
 * with its latestIndex while holding entryLock. It posts the records to "/push/records", and for
 * each id the reply lists as sent it stores the index that was copied. Any exception is logged and
 * ends the run.
 */
package app.loader;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscribes the registry's topics, then uploads its pending carrier records to the server and
 * marks each one the server took as sent up to the index that was uploaded.
 */
final class LogUploader extends Thread
{
    private final NotificationRegistry registry;

    LogUploader(final NotificationRegistry registry)
    {
        this.registry = registry;
    }

    @Override
    public void run()
    {
        registry.subscribeTopics();
        try
        {
            final JSONArray records = new JSONArray();
            // Keeps the index each record had when it was read, so marking uses that value even if
            // the entry moves on during the request.
            final HashMap<String, Integer> uploaded = new HashMap<>();
            // The lock is held only while reading the entries, not during the network call.
            synchronized (registry.entryLock)
            {
                for (String id : registry.pendingIds)
                {
                    final CarrierRecord r = registry.entries.get(id);
                    records.put(new JSONObject().put("key", r.key).put("name", r.name)
                            .put("region", r.region).put("networkName", r.networkName)
                            .put("networkId", r.networkId).put("version", r.version)
                            .put("timestamp", r.timestamp).put("state", r.latestIndex));
                    uploaded.put(id, r.latestIndex);
                }
            }
            if (records.length() == 0)
                return;
            final JSONArray sent = SyncManager.post("/push/records", new JSONObject().put("records", records)).getJSONArray("sent");
            for (int i = 0; i < sent.length(); i++)
            {
                final String id = sent.getString(i);
                // Ids in the reply that were not part of this upload are ignored.
                if (uploaded.containsKey(id))
                    registry.setEntryState(id, uploaded.get(id));
            }
        }
        catch (Exception e)
        {
            Log.w("LogUploader", "uploading records failed", e);
        }
    }
}
