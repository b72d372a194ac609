/*
 * Robolectric tests for NotificationRegistry, the singleton that keeps push topics, carrier
 * records, the push token and the upload and subscribe times. Every test points preferences at a
 * fresh stub server. restart() drops the singleton and builds it again, which shows what was
 * persisted to preferences and the database rather than only held in memory. LogUploader,
 * NotificationRegIntentService and subscribeTopics are driven against the same registry to check
 * the state they leave behind.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.brirevio.dataeyesdk.NotificationRegIntentService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationRegistryTest
{
    /**
     * Started per test on a free port and stopped after it, so each test sees the account file's
     * data fresh.
     */
    private StubServer server;
    private Application app;
    private NotificationRegistry registry;

    @Before
    public void setUp() throws Throwable
    {
        server = StubServer.start(0, new File("stubs/data/account.json"));
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
        // Built through restart() even the first time, so a singleton left over from an earlier
        // test is closed and discarded.
        registry = restart();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    /** A new process: the singleton is built again from preferences and the database. */
    private NotificationRegistry restart() throws Throwable
    {
        // The instance field is private, so reflection reads and clears it.
        Field instance = NotificationRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        NotificationRegistry old = (NotificationRegistry) instance.get(null);
        // The old instance's database is closed first, so the rebuilt instance is the only one
        // holding it open.
        if (old != null)
            old.database.close();
        // With the field null, getInstance has to build a new registry from stored data.
        instance.set(null, null);
        return NotificationRegistry.getInstance(app);
    }

    /**
     * Builds a carrier record with a fixed timestamp and a name derived from the key, so an upload
     * can be checked by that name.
     */
    private static CarrierRecord record(String key, int version, int latestIndex, int sentIndex)
    {
        CarrierRecord r = new CarrierRecord();
        r.key = key;
        r.name = "name " + key;
        r.version = version;
        r.timestamp = 1000L;
        r.latestIndex = latestIndex;
        r.sentIndex = sentIndex;
        return r;
    }

    @Test
    public void topicsFromJsonAreAddedOnceStoredAndReloaded() throws Throwable
    {
        // addTopics returns true when the JSON adds a new topic; the assertions read i as the id,
        // n as the name and a as the auto open flag.
        assertTrue(NotificationRegistry.addTopics(registry, "[{\"i\":\"news\",\"n\":\"News\",\"a\":true}]"));
        // The same id again adds nothing and returns false, and the stored name stays News.
        assertFalse(NotificationRegistry.addTopics(registry, "[{\"i\":\"news\",\"n\":\"Renamed\"}]"));

        NotificationRegistry reloaded = restart();
        assertEquals(1, reloaded.getTopics().size());
        TopicEntry news = reloaded.getTopics().get("news");
        assertEquals("News", news.name);
        assertTrue(news.autoOpen);
        // A newly added topic starts out not opted out.
        assertFalse(news.optedOut);
    }

    @Test
    public void anOptedOutFlagChangesOnlyForAutoOpenTopics() throws Throwable
    {
        NotificationRegistry.addTopics(registry, "[{\"i\":\"auto\",\"a\":true},{\"i\":\"manual\"}]");
        // updateTopicFlag returns true for all three ids, including an unknown one, so its result
        // does not tell whether the flag changed; only the reload shows that.
        assertTrue(registry.updateTopicFlag("auto", true));
        assertTrue(registry.updateTopicFlag("manual", true));
        assertTrue(registry.updateTopicFlag("unknown", true));

        NotificationRegistry reloaded = restart();
        assertTrue(reloaded.getTopics().get("auto").optedOut);
        // The manual topic lacks the auto open flag, so its opted out flag was not stored.
        assertFalse(reloaded.getTopics().get("manual").optedOut);
    }

    @Test
    public void aCarrierRecordIsAddedOnceCountedAsPendingAndSentByTheUploader() throws Throwable
    {
        registry.addEntry(record("k1", 1, 1, 0));
        // A second record with the same key is not added again.
        registry.addEntry(record("k1", 1, 1, 0));
        assertEquals(1, registry.getEntries().size());
        // pendingCount counts only some pending records; this one has version 1 and latestIndex 1,
        // the counted case described in pendingFollowsTheSentAndLatestIndexes.
        assertEquals(1, registry.pendingCount);
        assertEquals(new HashSet<>(Arrays.asList("k1")), registry.pendingIds);

        NotificationRegistry.addTopics(registry, "[{\"i\":\"news\"}]");
        // With a token and a topic in place, the uploader subscribes as well as uploads.
        registry.token = "token";
        // run() is called on this thread, so its results are in place when it returns.
        new LogUploader(registry).run();

        assertTrue(registry.lastSubscribeTime > 0);
        assertTrue(registry.pendingIds.isEmpty());
        // Sending raises sentIndex to the latestIndex of 1, which ends the pending state.
        assertEquals(1, registry.getEntry("k1").sentIndex);
        // The stub server kept the uploaded record under its key.
        assertEquals("name k1", server.data.getJSONObject("records").getJSONObject("k1").getString("name"));
        assertTrue(restart().pendingIds.isEmpty());
    }

    @Test
    public void theTokenUploadStartsWhenDueAndStoresTokenAndTime() throws Throwable
    {
        // Clearing first makes the next started service the one that syncIfNeeded started.
        shadowOf(app).clearStartedServices();
        registry.syncIfNeeded();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationRegIntentService.class.getName(), started.getComponent().getClassName());

        NotificationRegIntentService service = Robolectric.setupService(NotificationRegIntentService.class);
        // onHandleIntent is protected, so reflection calls it with the captured intent instead of
        // going through the service's worker thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        // The token handed out by the stub server ends up in the registry.
        assertEquals(server.data.getString("pushToken"), registry.token);

        NotificationRegistry reloaded = restart();
        assertEquals(registry.token, reloaded.token);
        assertTrue(reloaded.lastUploadTime > 0);
        shadowOf(app).clearStartedServices();
        // With the token and upload time reloaded, nothing is due and no service starts.
        reloaded.syncIfNeeded();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pendingFollowsTheSentAndLatestIndexes() throws Throwable
    {
        // Record a has version 1, latest 3 and sent 0; b has version 2, latest 1 and sent 1; c has
        // version 3, latest 1 and sent 0.
        registry.addEntry(record("a", 1, 3, 0));
        registry.addEntry(record("b", 2, 1, 1));
        registry.addEntry(record("c", 3, 1, 0));
        // Counted: latestIndex below 2 with the low version bit set. Every new record is pending.
        assertEquals(1, registry.pendingCount);
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), registry.pendingIds);

        // A sent index of 2 is still below a's latest of 3, so a stays pending; setting it to 3
        // reaches the latest and clears it.
        registry.setEntryState("a", 2);
        assertTrue(registry.pendingIds.contains("a"));
        registry.setEntryState("a", 3);
        assertFalse(registry.pendingIds.contains("a"));
        // An unknown key is ignored without an exception.
        registry.setEntryState("unknown", 1);

        // Reloaded, a record is pending only while sentIndex is below latestIndex.
        NotificationRegistry reloaded = restart();
        // Only c remains pending: b was already sent to its latest index and a was brought up to
        // its own. c has latest 1 and version 3, whose low bit is set, so it is also the one
        // counted.
        assertEquals(new HashSet<>(Arrays.asList("c")), reloaded.pendingIds);
        assertEquals(1, reloaded.pendingCount);
        assertEquals(3, reloaded.getEntry("a").sentIndex);
    }

    @Test
    public void theSubscribeTimeIsKeptOnlyWhenEverySubscriptionSucceeded() throws Throwable
    {
        NotificationRegistry.addTopics(registry, "[{\"i\":\"news\"}]");
        registry.token = null;
        // Without a token the subscription fails, returns false and leaves lastSubscribeTime at
        // zero.
        assertFalse(registry.subscribeTopics());
        assertEquals(0, registry.lastSubscribeTime);

        registry.token = "token";
        assertTrue(registry.subscribeTopics());
        long subscribed = registry.lastSubscribeTime;
        assertTrue(subscribed > 0);

        NotificationRegistry reloaded = restart();
        assertEquals(subscribed, reloaded.lastSubscribeTime);
        // Subscribing stores only its own time; the upload time is still zero after the reload.
        assertEquals(0, reloaded.lastUploadTime);
    }
}
