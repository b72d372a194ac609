/*
 * All refreshes run on one worker thread, so syncs started by refresh run one after another. sync
 * also checks DataState, so a call while the app is paused or busy returns at once. post is the
 * blocking HTTP helper used by sync and by other callers on their own threads. The state is static
 * and shared by every caller.
 */
package app.loader;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brirevio.globe.de.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Talks to the app's server. Everything the app asks the server goes through post(); refresh()
 * fetches the account data (POST /sync) and hands it to the AccountManager's store, which keeps
 * the last copy. Started at app start; ScreenEventTask refreshes on screen-on and pauses the
 * refreshes while the screen is off.
 */
public final class SyncManager
{
    public static final String PREF_SERVER_URL = "server_url";

    /**
     * A single thread: queued refreshes run one by one, in order.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile boolean started = false;
    /**
     * volatile so the worker sees a pause set from another thread.
     */
    private static volatile boolean paused = false;

    private SyncManager()
    {
    }

    /** Starts syncing: one refresh now. */
    public static void start(Context context)
    {
        // Creates the locator with this context before the worker calls getInstance(null).
        ServiceLocator.getInstance(context);
        started = true;
        paused = false;
        refresh();
    }

    public static boolean isStarted()
    {
        return started;
    }

    /** Screen off pauses the refreshes (true), screen on resumes them (false). */
    public static void refreshState(boolean screenOff)
    {
        // Only sync checks this; refreshes queued while paused still run and return false at once.
        paused = screenOff;
    }

    /** Fetches the account data in the background; returns the pending work. */
    public static Future<Boolean> refresh()
    {
        // Set before submit and cleared only by a successful sync, so a skipped or failed sync
        // leaves it set.
        DataState.needsRefresh = true;
        return worker.submit(SyncManager::sync);
    }

    /** One sync, on the calling thread: true when the store took new account data. */
    static boolean sync()
    {
        // When paused or busy, it returns false without sending a request.
        if (paused || DataState.updating) return false;
        DataState.updating = true;
        try
        {
            JSONObject account = post("/sync", new JSONObject());
            // getInstance(null) needs the locator to exist already, as start makes sure.
            AccountManager manager = (AccountManager) ServiceLocator.getInstance(null).getService(5);
            manager.store.update(account);
            manager.dispatcher.clearSections();
            // These flags are set only after the store took the data; an exception above skips all
            // of them.
            DataState.lastUpdateTime = System.currentTimeMillis();
            DataState.updated = true;
            DataState.needsRefresh = false;
            return true;
        }
        catch (Exception e)
        {
            Log.w("SyncManager", "sync failed: " + e);
            return false;
        }
        finally
        {
            // The finally block clears the busy flag on success and on failure, so one error does
            // not stop every later sync.
            DataState.updating = false;
        }
    }

    /** The server's base URL: preference "server_url", else the string resource server_url. */
    static String baseUrl(Context context)
    {
        // The preference overrides the resource. The path is appended as plain text, so a base
        // ending in "/" gives a double slash.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVER_URL, context.getString(R.string.server_url));
    }

    /**
     * Posts a JSON body to the server and returns its JSON answer (blocking). An answer that is
     * a JSON array comes back as {"items": [...]}.
     */
    public static JSONObject post(String path, JSONObject body) throws Exception
    {
        Context context = ServiceLocator.getInstance(null).getContext();
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl(context) + path).openConnection();
        try
        {
            // 15 s to connect and 30 s to read; a timeout throws out of post.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = c.getOutputStream();
            // A null body is sent as an empty object.
            out.write((body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8));
            out.close();
            int code = c.getResponseCode();
            // Codes of 400 and above read the error stream, which may be null; read turns null
            // into an empty string.
            String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
            // The error body goes into the message, so sync's log line shows it.
            if (code >= 400) throw new IOException("HTTP " + code + " " + path + ": " + text);
            text = text.trim();
            // Example: "[1,2]" becomes {"items":[1,2]}. An empty answer throws a JSONException,
            // since an empty string is not a JSON object.
            return text.startsWith("[") ? new JSONObject().put("items", new JSONArray(text)) : new JSONObject(text);
        }
        finally
        {
            // Disconnects in finally, after a throw as well.
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null) return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads 8 KB chunks until read returns -1 or 0.
        for (int n; (n = in.read(b)) > 0;) buf.write(b, 0, n);
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
