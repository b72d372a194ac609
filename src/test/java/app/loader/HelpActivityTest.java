/*
 * Checks that the help screen loads its FAQ page, that the progress bar is hidden at 100 and shown
 * with the value below that, and that the action bar's custom view finishes the screen.
 */
package app.loader;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.brirevio.globe.de.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void opensFaqTracksProgressAndClosesFromActionBar() {
        HelpActivity activity = Robolectric.setupActivity(HelpActivity.class);
        WebView web = activity.findViewById(R.id.sponsoredWebView);
        assertEquals("http://help.example/faq.html", shadowOf(web).getLastLoadedUrl());

        ProgressBar bar = activity.findViewById(R.id.webviewProgress);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        // Reporting 40 after 100 shows the bar again, so visibility follows every progress call
        // and not just the first one.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());

        assertEquals(activity.getString(R.string.help_activity), activity.getActionBar().getTitle());
        // The custom view acts as the close control.
        activity.getActionBar().getCustomView().performClick();
        assertTrue(activity.isFinishing());
    }
}
