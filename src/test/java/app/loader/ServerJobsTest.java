/*
 * Covers two screens that wait on the stub server. LoadingActivity shows a progress dialog until
 * the sync brings offers. MainActivity's VPN tab shows a connected count that is fetched each time
 * the details expand. The stub's address is stored as server_url before each test. The waits poll
 * every 20 ms for about five seconds, calling AppFixtures.idle() between tries so posted callbacks
 * reach the views.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** The jobs that wait for the server: the loading screen and the connected count. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest
{
    private StubServer server;

    @Before
    public void startServer() throws Exception
    {
        server = StubServer.start(0, new File("stubs/data/account.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private static void waitFor(TextView view, String text) throws InterruptedException
    {
        // At most 250 tries 20 ms apart, about five seconds, before the final assertion reports
        // the text actually shown.
        for (int i = 0; i < 250 && !text.equals(view.getText().toString()); i++)
        {
            Thread.sleep(20);
            AppFixtures.idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void theWaitDialogIsShownOnceAndDismissedWhenTheOffersAreUpdated() throws Exception
    {
        CountDownLatch answer = new CountDownLatch(1);
        // The sync route blocks until the latch opens, waiting at most 10 s, which keeps the
        // loading screen waiting while the test checks its dialog.
        server.route("/sync", (s, request) -> answer.await(10, TimeUnit.SECONDS) ? s.data : null);
        LoadingActivity loading = Robolectric.setupActivity(LoadingActivity.class);
        ProgressDialog shown = loading.progressDialog;
        assertTrue(shown.isShowing());
        // Running ShowProgressRunnable again while the dialog is up must reuse that dialog rather
        // than create a second one.
        new ShowProgressRunnable(loading, loading).run();
        assertSame(shown, loading.progressDialog);
        // Releasing the latch lets the sync answer with the data file.
        answer.countDown();

        for (int i = 0; i < 250 && !loading.isFinishing(); i++)
        {
            Thread.sleep(20);
            AppFixtures.idle();
        }
        assertTrue(loading.isFinishing());
        assertFalse(shown.isShowing());
        assertNull(loading.progressDialog);
        // Offer 101 from the data file must have reached the store of the AccountManager that
        // ServiceLocator returns for 5.
        assertNotNull(((AccountManager) ServiceLocator.getInstance(null).getService(5)).store.getOffer("101"));
    }

    @Test
    public void expandingShowsTheConnectedCountAndABadAnswerLeavesIt() throws Exception
    {
        // ExpandState.expanded is static, so it is reset here to make the details start collapsed
        // whatever earlier tests did.
        ExpandState.expanded = false;
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.tabVpn).performClick();
        TextView count = (TextView) activity.findViewById(R.id.tvCount);
        activity.findViewById(R.id.ivExpand).performClick();
        // Two of the data file's three connections are connected.
        waitFor(count, "2");

        JSONArray connections = new JSONArray();
        for (int i = 0; i < 42; i++) connections.put(new JSONObject().put("connected", true));
        server.data.put("connections", connections);
        // This click collapses the details and hides lyDetails; the next click expands them again,
        // which fetches the count anew and shows 42.
        activity.findViewById(R.id.ivExpand).performClick();
        assertFalse(activity.findViewById(R.id.lyDetails).isShown());
        activity.findViewById(R.id.ivExpand).performClick();
        waitFor(count, "42");

        // A failure, an empty body or an answer without "cn" leave the count as it is.
        CompletionCallbackPoster poster = new CompletionCallbackPoster(new ConnectionController(count), new Handler(Looper.getMainLooper()));
        // Status 0 is the failure case here, so even an answer carrying cn is ignored.
        poster.onComplete(0, "{\"cn\": 5}");
        poster.onComplete(1, "");
        poster.onComplete(1, "{}");
        // The poster hands results to a main-looper handler, so idling is needed before reading
        // the count.
        AppFixtures.idle();
        assertEquals("42", count.getText().toString());
    }
}
