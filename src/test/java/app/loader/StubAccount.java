/*
 * Builds an account JSON of offers, purchases and settings, serves it from a StubServer on a free
 * local port and runs one sync so the app holds that data. Tests chain offer() and purchase()
 * calls and then call sync(); store() reads what the sync produced, and stop() shuts the server
 * down. waitFor() pumps the main looper until results posted by background work arrive.
 */
package app.loader;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: an account of offers and purchases served by the server stand-in, synced into the app. */
final class StubAccount {
    /**
     * Taken once, in seconds, when the class loads, so offer and purchase times agree across every
     * test in the run.
     */
    static final long NOW = System.currentTimeMillis() / 1000L;

    /**
     * Holds the three top-level keys; it is sent only when sync() writes it to a file.
     */
    final JSONObject data = new JSONObject();
    StubServer server;

    StubAccount() throws Exception {
        data.put("offers", new JSONArray()).put("purchases", new JSONArray()).put("settings", new JSONObject());
    }

    /** An offer bought with a code, added a week ago, listed on its own; more keys follow as pairs. */
    StubAccount offer(String id, String name, int priority, Object... more) throws Exception {
        // Defaults: code is "C" plus the id, and added is NOW minus 7 × 86400 = 604800 seconds;
        // offer("101", "Music", 1, "availability", 1) also sets availability to 1.
        JSONObject o = new JSONObject().put("id", id).put("code", "C" + id).put("name", name).put("priority", priority)
                .put("price", 1.5).put("data", 500).put("duration", 86400).put("added", NOW - 7 * 86400);
        // The varargs are read as key, value pairs; an odd count throws on the missing value, and
        // a non-String key throws ClassCastException.
        for (int i = 0; i < more.length; i += 2) o.put((String) more[i], more[i + 1]);
        data.getJSONArray("offers").put(o);
        return this;
    }

    StubAccount purchase(String id, String offer, int status, long time) throws Exception {
        // The plan name is "plan " followed by the offer id, so purchase("503", "102", …) gets
        // "plan 102".
        data.getJSONArray("purchases").put(new JSONObject().put("id", id).put("offer", offer).put("status", status)
                .put("time", time).put("plan", "plan " + offer));
        return this;
    }

    /** Starts the server over this account, points the app at it and syncs. */
    StubAccount sync() throws Exception {
        // The temporary file is removed when the JVM exits; the server reads the account from it.
        File file = File.createTempFile("account", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return sync(file);
    }

    /** Starts the server over a data file, such as the example stubs/data/account.json, points the app at it and syncs. */
    StubAccount sync(File file) throws Exception {
        // Port 0 lets the server take a free port, which port() then reports for the URL.
        server = StubServer.start(0, file);
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SyncManager.PREF_SERVER_URL, "http://localhost:" + server.port()).commit();
        // get() blocks until the refresh finishes, and the test fails at once if the sync reports
        // false.
        assertTrue(SyncManager.refresh().get());
        return this;
    }

    AccountManager.Store store() {
        // The service at index 5 is cast to AccountManager to reach its store.
        return ((AccountManager) ServiceLocator.getInstance(null).getService(5)).store;
    }

    void stop() {
        // Does nothing when sync() never started a server.
        if (server != null) server.stop();
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep, so the wait gives up after roughly five seconds
        // plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }
}
