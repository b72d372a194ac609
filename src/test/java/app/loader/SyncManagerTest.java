package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.brirevio.dataeyesdk.VpnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest
{
    private StubServer server;
    private Application app;

    @Before
    public void startServer() throws Exception
    {
        server = StubServer.start(0, new File("stubs/data/account.json"));
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    @Test
    public void syncFillsTheStoreAndSurvivesARestart() throws Exception
    {
        assertTrue(SyncManager.refresh().get());

        AccountManager account = (AccountManager) ServiceLocator.getInstance(app).getService(5);
        assertEquals("Music 7 days", account.store.getOffer("101").getName());
        assertEquals("101", account.store.getPurchases().get("501").getOfferId());
        assertEquals(3, account.dispatcher.getSections().size());
        assertEquals("http://localhost:8080/core", VpnManager.getCoreUrl(app));
        assertTrue(ImageLoader.isLuckEnabled());

        // A new process reads the last copy from app storage.
        AccountManager restarted = new AccountManager(app);
        assertEquals(account.store.getOffers().keySet(), restarted.store.getOffers().keySet());
        assertEquals(4, restarted.dispatcher.session.getDataGb());
        assertEquals(1, restarted.store.getLocationOffers().length());
    }

    @Test
    public void theServerAnswersFromItsDataAndAFailedSyncKeepsTheLastCopy() throws Exception
    {
        server.data.getJSONArray("offers").remove(0);
        assertTrue(SyncManager.refresh().get());
        AccountManager account = (AccountManager) ServiceLocator.getInstance(app).getService(5);
        assertNull(account.store.getOffer("101"));
        assertEquals(4, account.store.getOffers().size());

        server.stop();
        assertFalse(SyncManager.refresh().get());
        assertEquals(4, account.store.getOffers().size());
    }
}
