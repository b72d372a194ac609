package app.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest
{
    @Test
    public void theWaitDialogIsShownOnceAndDismissedWhenTheOffersAreUpdated() throws Exception
    {
        StubServer server = StubServer.start(0, new File("stubs/data/account.json"));
        try
        {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("server_url", "http://localhost:" + server.port()).commit();
            LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
            ProgressDialog shown = loading.progressDialog;
            assertTrue(shown.isShowing());
            new ShowProgressRunnable(loading, loading).run();
            assertSame(shown, loading.progressDialog);

            for (int i = 0; i < 250 && !loading.isFinishing(); i++)
            {
                Thread.sleep(20);
                AppFixtures.idle();
            }
            assertTrue(loading.isFinishing());
            assertFalse(shown.isShowing());
            assertNull(loading.progressDialog);
            AccountManager account = (AccountManager) ServiceLocator.getInstance(null).getService(5);
            assertNotNull(account.store.getOffer("101"));
        }
        finally
        {
            server.stop();
        }
    }
}
