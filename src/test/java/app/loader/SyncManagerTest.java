/*
 * Checks that a sync fills the account store, that a new AccountManager reloads the saved copy,
 * and that a failed sync keeps the last good data. Each test starts a server over
 * stubs/data/account.json before it runs and stops it afterwards.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.brirevio.dataeyesdk.VpnManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private StubAccount account;

    @Before
    public void startServer() throws Exception
    {
        // The relative path is resolved against the working directory the tests run from.
        account = new StubAccount().sync(new File("stubs/data/account.json"));
    }

    @After
    public void stopServer()
    {
        account.stop();
    }

    @Test
    public void syncFillsTheStoreAndSurvivesARestart() throws Exception
    {
        // The expected values, such as offer 101, purchase 501 and three sections, come from the
        // data file.
        AccountManager manager = (AccountManager) ServiceLocator.getInstance(app).getService(5);
        assertEquals("Music 7 days", manager.store.getOffer("101").getName());
        assertEquals("101", manager.store.getPurchases().get("501").getOfferId());
        assertEquals(3, manager.dispatcher.getSections().size());
        assertEquals("http://localhost:8080/core", VpnManager.getCoreUrl(app));
        assertTrue(ImageLoader.isLuckEnabled());

        // A new process reads the last copy from app storage.
        AccountManager restarted = new AccountManager(app);
        // A manager built from the application alone must list the same offer ids, so the store is
        // rebuilt from what the sync saved.
        assertEquals(manager.store.getOffers().keySet(), restarted.store.getOffers().keySet());
        assertEquals(4, restarted.dispatcher.session.getDataGb());
        assertEquals(1, restarted.store.getLocationOffers().length());
    }

    @Test
    public void theServerAnswersFromItsDataAndAFailedSyncKeepsTheLastCopy() throws Exception
    {
        // Editing the running server's data changes its next answer, so the refresh below drops
        // offer 101.
        account.server.data.getJSONArray("offers").remove(0);
        assertTrue(SyncManager.refresh().get());
        assertNull(account.store().getOffer("101"));
        // Four offers remain after the first one is removed.
        assertEquals(4, account.store().getOffers().size());

        account.stop();
        // With the server stopped, the refresh completes with false and the store still holds
        // those four offers.
        assertFalse(SyncManager.refresh().get());
        assertEquals(4, account.store().getOffers().size());
    }
}
