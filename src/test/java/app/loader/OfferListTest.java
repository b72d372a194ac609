/*
 * Robolectric tests of the home screen, where MainActivity groups the synced offers in an
 * OfferListAdapter and filters them by the search field. The tests also cover highlighting of new
 * offers, row buttons routed to purchases, apps, the store or a web page, tab switches,
 * notification extras and menu screens. setUp builds one StubAccount whose offers and purchases
 * cover every group, and most tests sync it, some after adding more. The helpers read rows
 * straight from the adapter, so the assertions follow what the adapter would hand an
 * ExpandableListView.
 */
package app.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.brirevio.globe.de.MainActivity;
import com.brirevio.globe.de.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import static app.loader.StubAccount.NOW;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferListTest {
    private StubAccount account;

    @Before
    public void setUp() throws Exception {
        // The offers differ by price, by end and added times around NOW, by the highlight and
        // hidden flags and by availability. Purchases in states 2 and 3 at various ages fill the
        // purchase groups. Nothing is synced here, so tests can add more first.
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

    /**
     * Collects the names of the rows in a group whose actualItem view is visible; other rows are
     * left out.
     */
    private static List<String> names(OfferListAdapter adapter, int group) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            View row = row(adapter, group, i);
            if (row.findViewById(R.id.actualItem).getVisibility() == View.VISIBLE)
                names.add(((TextView) row.findViewById(R.id.itemName)).getText().toString());
        }
        return names;
    }

    private static View row(OfferListAdapter adapter, int group, int child) {
        // A null convertView and parent make the adapter inflate a fresh row on every call, so a
        // row fetched again reflects the current state.
        return adapter.getChildView(group, child, false, null, null);
    }

    /**
     * Returns the resource id the shadow recorded when the row's background drawable was created,
     * which tells highlighted rows from plain ones.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void groupsFiltersAndHighlightsTheSyncedOffers() throws Exception {
        account.sync();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        OfferListAdapter adapter = home.get().adapter;

        // Five groups come from the setUp data: the state 2 purchase Games, Hot music, the main
        // list, Social soon, and one ended purchase.
        assertEquals(5, adapter.getGroupCount());
        assertEquals(asList("Games"), names(adapter, 0));
        assertEquals(asList("Hot music"), names(adapter, 1));
        // Video week ends before Video day, so it comes first; News new follows.
        assertEquals(asList("Video week", "Video day", "News new"), names(adapter, 2));
        // Social soon, added within the next hour, appears; Social later, three days off, does
        // not.
        assertEquals(asList("Social soon"), names(adapter, 3));
        // The purchase that ended an hour ago is listed, and the one from four days ago is not.
        assertEquals(asList("Old pass"), names(adapter, 4));

        // the filter leaves no hot offer, so the hot group goes
        ((EditText) home.get().findViewById(R.id.offerFilter)).setText("VIDEO");
        // No hot offer matches, so that group is dropped and the groups after it move down one
        // index.
        assertEquals(4, adapter.getGroupCount());
        assertEquals(asList("Video week", "Video day"), names(adapter, 1));
        // Group 3 stays but has no visible rows.
        assertEquals(asList(), names(adapter, 3));
        ((EditText) home.get().findViewById(R.id.offerFilter)).setText("");

        // added an hour ago: highlighted until opened
        View news = row(adapter, 2, 2);
        assertEquals(R.drawable.item_highlight_click, background(news));
        assertEquals(R.drawable.item_click, background(row(adapter, 2, 0)));
        // Clicking starts OfferDetailActivity with the offer id and clears the row's highlight at
        // once.
        news.performClick();
        Intent detail = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("n1", detail.getStringExtra("offer"));
        assertEquals(R.drawable.item_click, background(row(adapter, 2, 2)));

        // the opened offer stays unhighlighted on the next start
        home.pause().stop().destroy();
        // A new MainActivity reads the opened state back, so the row stays plain.
        adapter = Robolectric.buildActivity(MainActivity.class).setup().get().adapter;
        assertEquals(R.drawable.item_click, background(row(adapter, 2, 2)));
    }

    @Test
    public void pendingPurchasesComeFirstAndACategoryWithAHotOfferIsHot() throws Exception {
        // Adds two Kids offers in one category and a purchase of q1 in state 1 set ten minutes
        // ahead.
        account.offer("k1", "Kids cheap", 90, "category", "Kids").offer("k2", "Kids plus", 300, "category", "Kids")
                .offer("q1", "Queued", 150, "availability", 3).purchase("2", "q1", 1, NOW + 600).sync();
        OfferListAdapter adapter = Robolectric.buildActivity(MainActivity.class).setup().get().adapter;
        // The state 1 purchase comes ahead of the state 2 one in group 0, and its button reads
        // Choose.
        assertEquals(asList("Queued", "Games"), names(adapter, 0));
        assertEquals("Choose", button(adapter, 0, 0).getText().toString());
        // The Kids category joins the hot group as a single row, and its detail counts both Kids
        // offers.
        assertEquals(asList("Hot music", "Kids cheap"), names(adapter, 1));
        assertEquals("2 offers", ((TextView) row(adapter, 1, 1).findViewById(R.id.itemDetail)).getText());
    }

    /**
     * Registers a package with the shadow PackageManager. A launchable package also gets a main
     * activity with a MAIN and LAUNCHER filter, so a launch intent resolves for it.
     */
    private static void install(String pkg, boolean launchable) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(pm).installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(pm).addIntentFilterForActivity(main, filter);
        }
    }

    private static Button button(OfferListAdapter adapter, int group, int child) {
        // The row's price view is the button whose text and click depend on the offer.
        return (Button) row(adapter, group, child).findViewById(R.id.itemPrice);
    }

    @Test
    public void rowButtonsOpenPurchasesTheAppTheStoreOrTheWebPage() throws Exception {
        // The session is on bearer 3, so b1, which needs bearer 4, cannot be used.
        account.data.getJSONObject("settings").put("bearer", 3);
        // The type 3 offers carry infos entries: i1 points to a store page for an app that is not
        // installed, o1 to an installed app, and w1 to a web page whose extra allowed URLs sit in
        // the status string. r1 rolls over a minute from now by the real clock, and g1 and g2
        // share a category.
        account.offer("b1", "Bearer pass", 150, "availability", 3, "bearer", 4)
                .offer("i1", "Install pass", 150, "availability", 3, "type", 3, "infos", new org.json.JSONArray(
                        "[{type:0,imageUrl:'com.example.app',name:'market://details?id=com.example.app',title:'Ex'}]"))
                .offer("o1", "Open pass", 150, "availability", 3, "type", 3, "infos", new org.json.JSONArray(
                        "[{type:0,imageUrl:'com.example.open',title:'Op'}]"))
                .offer("w1", "Web pass", 150, "availability", 3, "type", 3, "infos", new org.json.JSONArray(
                        "[{type:2,terms:'http://localhost/a',status:'[\\'http://localhost/b\\']',title:'Web',code:'W'}]"))
                .offer("r1", "Rollover", 170, "rollover", System.currentTimeMillis() / 1000L + 60)
                .offer("g1", "Sports day", 180, "category", "Sports").offer("g2", "Sports week", 190, "category", "Sports")
                .purchase("6", "b1", 2, NOW - 60).purchase("5", "i1", 2, NOW - 50)
                .purchase("4", "o1", 2, NOW - 40).purchase("3", "w1", 2, NOW - 30).sync();
        // The package manager needs these packages present for the store link; com.example.open is
        // the only launchable one.
        install("com.android.vending", false);
        install("com.android.providers.downloads", false);
        install("com.example.open", true);
        ShadowVpnService.setPrepareResult(null); // the user allowed the VPN
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        OfferListAdapter adapter = home.adapter;
        // Purchases in use are listed oldest purchase first: Games, then b1, i1, o1 and w1.
        assertEquals(asList("Games", "Bearer pass", "Install pass", "Open pass", "Web pass"), names(adapter, 0));

        button(adapter, 0, 0).performClick(); // in use: the purchase
        Intent purchase = shadowOf(home).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        // The intent carries the purchase id, not the offer id.
        assertEquals("9", purchase.getStringExtra("purchase"));

        Button bearer = button(adapter, 0, 1);
        // A bearer mismatch replaces the button text, and clicking only explains it in a toast.
        assertEquals("Needs a 4G connection", bearer.getText().toString());
        bearer.performClick();
        assertEquals("This offer works only on a 4G connection.", ShadowToast.getTextOfLatestToast());

        Button install = button(adapter, 0, 2); // store link, through the confirm dialog
        assertEquals("Install", install.getText().toString());
        install.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The offer's store link gets referrer parameters appended.
        assertEquals(Uri.parse("market://details?id=com.example.app&referrer=utm_source%3Dglobe_de_app%26utm_medium%3Doffer"),
                shadowOf(home).getNextStartedActivity().getData());

        button(adapter, 0, 3).performClick(); // installed app
        assertEquals("com.example.open", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());

        button(adapter, 0, 4).performClick(); // app link: the web page with its allowed list
        // The web page is started from the application context, so the application's shadow
        // records it rather than the activity's.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The allowed list holds the terms URL followed by the entries parsed from the status
        // string.
        assertEquals(asList("http://localhost/a", "http://localhost/b"), web.getStringArrayListExtra("allowed"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
        WebView view = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://localhost/a", shadowOf(view).getLastLoadedUrl());
        // isAllowed accepts a URL under an allowed prefix and rejects any other.
        assertTrue(page.isAllowed("http://localhost/b/2"));
        assertFalse(page.isAllowed("http://other/"));

        Button rollover = button(adapter, 2, 3); // counts down to the rollover
        // Idling lets the countdown update; with about a minute left, the text shows 00 or 01
        // minutes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(rollover.getText().toString().matches("0[01]:[0-9]{2}"));

        // The Sports category row, at index 4 of the main group, starts collapsed; clicking opens
        // its details panel with one child per Sports offer.
        View sports = row(adapter, 2, 4);
        assertEquals(View.GONE, sports.findViewById(R.id.lyDetailsPanel).getVisibility());
        sports.performClick();
        assertEquals(View.VISIBLE, sports.findViewById(R.id.lyDetailsPanel).getVisibility());
        assertEquals(2, ((android.view.ViewGroup) sports.findViewById(R.id.lyOfferDetails)).getChildCount());
    }

    /**
     * Starts MainActivity with optional notif.type and notif.value extras, the same ones
     * NotificationHelper puts on its launch intents.
     */
    private static MainActivity open(String type, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (type != null) intent.putExtra("notif.type", type).putExtra("notif.value", value);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void homeShowsTheOffersPageAndActsOnNotifications() throws Exception {
        account = new StubAccount().offer("c1", "Video day", 150).sync();
        MainActivity home = open(null, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.offersPage).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.lifestylePage).getVisibility());
        // Four groups are present with a single synced offer.
        assertEquals(4, home.adapter.getGroupCount());
        home.findViewById(R.id.tabLifestyle).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.offersPage).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.lifestylePage).getVisibility());
        home.findViewById(R.id.tabVpn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.vpnPage).getVisibility());

        // n.showoffer opens the detail of the offer named in the value.
        Intent detail = shadowOf(open("n.showoffer", "c1")).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("c1", detail.getStringExtra("offer"));
        // n.carrier starts LoadingActivity instead.
        Intent wait = shadowOf(open("n.carrier", null)).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), wait.getComponent().getClassName());

        // n.timesync shows the value as a message dialog and keeps the offers page visible.
        home = open("n.timesync", "Set the clock");
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        assertEquals("Set the clock", ((TextView) message.findViewById(R.id.dlgMessage)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.offersPage).getVisibility());
    }

    @Test
    public void theMenuOpensHelpTheHiddenOffersTheAppListAndTheSettings() throws Exception {
        account = new StubAccount().offer("c1", "Video day", 150).offer("x1", "Hidden", 100, "hidden", true)
                .offer("x2", "Hidden ended", 100, "hidden", true, "end", NOW - 60).sync();
        MainActivity home = open(null, null);
        // Menu items and the screens they must start are paired by index.
        int[] items = {R.id.menuHelp, R.id.menuHiddenQr, R.id.menuHost, R.id.menuSettings};
        List<Class<? extends Activity>> screens = asList(HelpActivity.class, HiddenQrOfferActivity.class,
                HostActivity.class, SettingsActivity.class);
        for (int i = 0; i < items.length; i++) {
            // Triggers the options menu item directly through the window.
            assertTrue(home.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, items[i], 0));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
            // Each started screen is also built, to prove it sets up with the intent it was given.
            Robolectric.buildActivity(screens.get(i), next).setup();
            // The hidden offer screen receives only hidden offers that have not ended: x1, not x2.
            if (i == 1) assertEquals(asList("x1"), next.getStringArrayListExtra("ol"));
        }
    }
}
