/*
 * Tests the lifestyle tab against a stub account server. Each test starts from account.json and
 * edits the server's JSON (settings.luck, sections, coins), then runs SyncManager.refresh. It then
 * shows LifestyleFragment either alone in a plain Activity or inside MainActivity's tab. The
 * assertions cover the mask shown when luck is "0", which sections become banners and in what
 * order, and which screen each tap opens. showTab sets the activity and fragment fields, which the
 * tests read afterwards.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LifestyleFragmentTest {
    private StubAccount account;
    private Activity activity;
    private LifestyleFragment fragment;

    @Before
    public void startServer() throws Exception {
        // Every test starts from the same data file, and the server is stopped afterwards.
        account = new StubAccount().sync(new File("stubs/data/account.json"));
    }

    @After
    public void stopServer() {
        account.stop();
    }

    /** Syncs the server's data and shows the lifestyle tab in a plain activity. */
    private View showTab(String luck) throws Exception {
        // luck is stored as the string "0" or "1".
        account.server.data.getJSONObject("settings").put("luck", luck);
        // get() blocks until the sync ends; true means it succeeded.
        assertTrue(SyncManager.refresh().get());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        fragment = new LifestyleFragment();
        // commitNow creates the view synchronously, so getView below is not null.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.getView();
    }

    /**
     * The url is built from the title, so a test can check which page a banner opens.
     */
    private static JSONObject section(String title, int order, boolean eligible, boolean locked) throws Exception {
        return new JSONObject().put("title", title).put("url", "http://localhost/" + title).put("order", order)
                .put("eligible", eligible).put("locked", locked);
    }

    @Test
    public void luckDisabledMasksTheTabAndTheLuckSectionShowsTheEligibilityToast() throws Exception {
        View tab = showTab("0");

        assertEquals(View.VISIBLE, tab.findViewById(R.id.tvMask).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.lyEligibilityMessage).getVisibility());
        tab.findViewById(R.id.lifestyleSectionLuck).performClick();
        assertEquals(activity.getString(R.string.lifestyle_eligibility_message), ShadowToast.getTextOfLatestToast());
        // While luck is disabled, the tap only shows the toast and starts no screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Luck enabled later lifts the mask when the tab shows again, and the luck section opens.
        account.server.data.getJSONObject("settings").put("luck", "1");
        assertTrue(SyncManager.refresh().get());
        // The refresh alone doesn't lift the mask; it is re-evaluated when the tab is shown again.
        fragment.setVisibleToUser(true);
        assertEquals(View.GONE, tab.findViewById(R.id.tvMask).getVisibility());
        tab.findViewById(R.id.lifestyleSectionLuck).performClick();
        assertEquals(LuckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void luckEnabledShowsEligibleUnlockedSectionsByOrderAndATapOpensThePage() throws Exception {
        // Only eligible, unlocked sections are shown, sorted by order: First (2), then Later (5).
        // Locked (1) and NotForYou (0) are left out.
        account.server.data.put("sections", new JSONArray().put(section("Later", 5, true, false))
                .put(section("Locked", 1, true, true)).put(section("First", 2, true, false))
                .put(section("NotForYou", 0, false, false)));
        View tab = showTab("1");

        assertEquals(View.GONE, tab.findViewById(R.id.tvMask).getVisibility());
        LinearLayout banners = (LinearLayout) tab.findViewById(R.id.lifestyleSectionExpand);
        assertEquals(2, banners.getChildCount());
        banners.getChildAt(0).findViewById(R.id.ivPoster).performClick();

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("First", page.getStringExtra("title"));
        // Builds the started page to check that the title and url passed in the intent reach the
        // action bar and the web view.
        WebPageActivity shown = Robolectric.buildActivity(WebPageActivity.class, page).setup().get();
        assertEquals("First", shown.getActionBar().getTitle());
        assertEquals("http://localhost/First", shadowOf((WebView) shown.findViewById(R.id.sponsoredWebView)).getLastLoadedUrl());

        banners.getChildAt(1).findViewById(R.id.ivPoster).performClick();
        assertEquals("Later", shadowOf(activity).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void showingTheTabAfterASyncRebuildsTheBanners() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.tabLifestyle).performClick();
        LinearLayout banners = (LinearLayout) home.findViewById(R.id.lifestyleSectionExpand);
        // These two banners come from the sections in account.json.
        assertEquals(2, banners.getChildCount());

        account.server.data.put("sections", new JSONArray().put(section("Only", 1, true, false)));
        assertTrue(SyncManager.refresh().get());
        // Leaving the tab and showing it again after a sync rebuilds its banners.
        home.findViewById(R.id.tabOffers).performClick();
        home.findViewById(R.id.tabLifestyle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same container is refilled in place, so the reference taken earlier sees the new
        // count.
        assertEquals(1, banners.getChildCount());
        banners.getChildAt(0).findViewById(R.id.ivPoster).performClick();
        assertEquals("Only", shadowOf(home).getNextStartedActivity().getStringExtra("title"));
    }

    @Test
    public void theLuckSectionOpensTheLuckScreenAndTheWalletTheBalance() throws Exception {
        account.server.data.put("coins", 70);
        View tab = showTab("1");

        tab.findViewById(R.id.lifestyleSectionLuck).performClick();
        assertEquals(LuckActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tab.findViewById(R.id.lifestyleSectionWallet).performClick();
        Intent wallet = shadowOf(activity).getNextStartedActivity();
        RewardEggActivity rewards = Robolectric.buildActivity(RewardEggActivity.class, wallet).setup().get();
        // The balance string is formatted with the coin count as a long.
        assertEquals(activity.getString(R.string.reward_balance, 70L), ((TextView) rewards.findViewById(R.id.tvCoinsBalance)).getText().toString());
    }

    @Test
    public void aSpinwheelLinkLandsOnTheLuckScreen() throws Exception {
        // The "n.spin" notification type makes the home screen open the luck screen as soon as it
        // starts.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("notif.type", "n.spin");
        MainActivity home = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        assertEquals(LuckActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
