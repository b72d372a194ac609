package app.loader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.brirevio.globe.de.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionControllerTest
{
    private static void waitFor(TextView view, String text) throws InterruptedException
    {
        for (int i = 0; i < 250 && !text.equals(view.getText().toString()); i++)
        {
            Thread.sleep(20);
            AppFixtures.idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void expandingShowsTheConnectedCountAndABadAnswerLeavesIt() throws Exception
    {
        StubServer server = StubServer.start(0, new File("stubs/data/account.json"));
        try
        {
            Activity activity = Robolectric.setupActivity(Activity.class);
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("server_url", "http://localhost:" + server.port()).commit();
            ExpandState.expanded = false;
            AppFixtures.show(activity, new ExpandState());
            TextView count = (TextView) activity.findViewById(R.id.tvCount);
            activity.findViewById(R.id.ivExpand).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.lyDetails).getVisibility());
            // Two of the data file's three connections are connected.
            waitFor(count, "2");

            server.data.put("connections", new org.json.JSONArray());
            for (int i = 0; i < 42; i++) server.data.getJSONArray("connections").put(new JSONObject().put("connected", true));
            activity.findViewById(R.id.ivExpand).performClick();
            assertEquals(View.GONE, activity.findViewById(R.id.lyDetails).getVisibility());
            activity.findViewById(R.id.ivExpand).performClick();
            waitFor(count, "42");

            // A failure, an empty body or an answer without "cn" leave the count as it is.
            CompletionCallbackPoster poster = new CompletionCallbackPoster(
                    new ConnectionController(count), new Handler(Looper.getMainLooper()));
            poster.onComplete(0, "{\"cn\": 5}");
            poster.onComplete(1, "");
            poster.onComplete(1, "{}");
            poster.onComplete(1, "not json");
            AppFixtures.idle();
            assertEquals("42", count.getText().toString());
        }
        finally
        {
            server.stop();
        }
    }
}
