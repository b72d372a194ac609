package app.loader;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static app.loader.StubAccount.NOW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferListTest {
    private StubAccount account;

    @Before
    public void setUp() throws Exception {
        account = new StubAccount()
                .offer("h1", "Hot music", 50)
                .offer("c1", "Video day", 150, "end", NOW + 2000)
                .offer("c2", "Video week", 150, "end", NOW + 1000)
                .offer("n1", "News new", 160, "added", NOW - 3600)
                .offer("s1", "Social soon", 100, "highlight", false, "added", NOW + 3600)
                .offer("s2", "Social later", 100, "highlight", false, "added", NOW + 3 * 86400)
                .offer("x1", "Hidden", 100, "hidden", true)
                .offer("p1", "Games", 150, "availability", 3)
                .offer("e1", "Old pass", 150, "availability", 3)
                .offer("e2", "Older pass", 150, "availability", 3)
                .purchase("9", "p1", 2, NOW - 100)
                .purchase("8", "e1", 3, NOW - 3600)
                .purchase("7", "e2", 3, NOW - 4 * 86400);
    }

    @After
    public void tearDown() {
        account.stop();
    }

    private static List<String> names(OfferListAdapter adapter, int group) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            View row = adapter.getChildView(group, i, false, null, null);
            if (row.findViewById(R.id.actualItem).getVisibility() == View.VISIBLE)
                names.add(((TextView) row.findViewById(R.id.itemName)).getText().toString());
        }
        return names;
    }

    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void groupsFiltersAndHighlightsTheSyncedOffers() throws Exception {
        account.sync();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        OfferListAdapter adapter = home.get().adapter;

        assertEquals(5, adapter.getGroupCount());
        assertEquals(Arrays.asList("Games"), names(adapter, 0));
        assertEquals(Arrays.asList("Hot music"), names(adapter, 1));
        assertEquals(Arrays.asList("Video week", "Video day", "News new"), names(adapter, 2));
        assertEquals(Arrays.asList("Social soon"), names(adapter, 3));
        assertEquals(Arrays.asList("Old pass"), names(adapter, 4));

        // the filter leaves no hot offer, so the hot group goes
        ((EditText) home.get().findViewById(R.id.offerFilter)).setText("VIDEO");
        assertEquals(4, adapter.getGroupCount());
        assertEquals(Arrays.asList("Video week", "Video day"), names(adapter, 1));
        assertEquals(Arrays.asList(), names(adapter, 3));
        ((EditText) home.get().findViewById(R.id.offerFilter)).setText("");

        // added an hour ago: highlighted until opened
        View news = adapter.getChildView(2, 2, false, null, null);
        assertEquals(R.drawable.item_highlight_click, background(news));
        assertEquals(R.drawable.item_click, background(adapter.getChildView(2, 0, false, null, null)));
        news.performClick();
        Intent detail = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("n1", detail.getStringExtra("offer"));
        assertEquals(R.drawable.item_click, background(adapter.getChildView(2, 2, false, null, null)));

        // the opened offer stays unhighlighted on the next start
        home.pause().stop().destroy();
        adapter = Robolectric.buildActivity(MainActivity.class).setup().get().adapter;
        assertEquals(R.drawable.item_click, background(adapter.getChildView(2, 2, false, null, null)));
    }
}
