/*
 * Tests the dialog shown for a blocked app: which choices appear for a fundamental app versus an
 * ordinary one, which upsell fits the account's purchases and offers, and how Back, Cancel and
 * Don't show close it. open() blocks the service first and passes its uid, name and package in the
 * intent, so every dialog starts from a blocked app. The upsell test depends on the
 * AppFixtures.account() data, such as purchase 503 and offer 103.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brirevio.globe.de.R;
import com.brirevio.globe.de.UnblockDialogActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnblockDialogActivityTest
{
    private static UnblockDialogActivity open(BasicService service)
    {
        service.block();
        Intent intent = new Intent().putExtra("uid", service.getId()).putExtra("name", service.getName())
                .putExtra("pkg", service.getAnalyticsId());
        return Robolectric.buildActivity(UnblockDialogActivity.class, intent).setup().get();
    }

    private static String text(UnblockDialogActivity a, int id)
    {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(UnblockDialogActivity a, int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Clicks the offer link and returns the intent it started, or null when nothing was started.
     */
    private static Intent upsell(UnblockDialogActivity a)
    {
        a.findViewById(R.id.txtViewOffer).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aFundamentalAppIsUnblockedAloneOrWithAllOthers()
    {
        BasicService phone = AppFixtures.install("com.android.phone", 10001, "Phone", true);
        BasicService music = AppFixtures.install("com.example.music", 10101, "Music", false);
        UnblockDialogActivity dialog = open(phone);
        // The unblock-one label names the app in upper case.
        assertTrue(text(dialog, R.id.tvUnblockOne).contains("PHONE"));
        // Music is blocked only after the dialog opened, to show that unblocking one app leaves
        // the others blocked.
        music.block();
        dialog.findViewById(R.id.tvUnblockOne).performClick();
        assertFalse(phone.isBlocked());
        assertTrue(music.isBlocked());
        assertTrue(dialog.isFinishing());

        open(phone).findViewById(R.id.tvUnblockAll).performClick();
        assertFalse(phone.isBlocked() || music.isBlocked());

        // Cancel on a fundamental app first asks for confirmation naming the app; OK then closes
        // the dialog and keeps the app blocked.
        dialog = open(phone);
        dialog.findViewById(R.id.tvCancelButton).performClick();
        assertTrue(text(dialog, R.id.ignoreWarningText).contains("Phone"));
        dialog.findViewById(R.id.okButton).performClick();
        assertTrue(dialog.isFinishing() && phone.isBlocked());
    }

    @Test
    public void anOrdinaryAppShowsTheNoticeOrTheUpsellThatFits() throws Exception
    {
        AccountManager account = AppFixtures.account();
        // Active purchase: the plain notice.
        UnblockDialogActivity dialog = open(AppFixtures.install("com.example.music", 10101, "Music", false));
        // The message is compared after Html.fromHtml because the resource string wraps the app
        // name in markup.
        assertEquals(Html.fromHtml(dialog.getString(R.string.unblock_notice, "Music")).toString(), text(dialog, R.id.unblockMessage));
        assertFalse(shown(dialog, R.id.lyUpsell) || shown(dialog, R.id.lyGoogleServiceNotice));
        // The dialog window is wide enough for its message and buttons.
        assertTrue(dialog.getWindow().getDecorView().getWidth() > dialog.getResources().getDisplayMetrics().widthPixels * 3 / 4);

        // A used purchase whose offer can be bought again: the purchase upsell.
        Intent next = upsell(open(AppFixtures.install("com.example.video", 10102, "Video", false)));
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("503", next.getStringExtra("purchase"));

        // No purchase and an available offer: the offer upsell.
        JSONObject data = account.store.getData();
        // The offer at index 2 is made available and written back with update(), so Social, which
        // has no purchase, opens OfferDetailActivity for offer 103.
        data.getJSONArray("offers").getJSONObject(2).put("availability", 1);
        account.store.update(data);
        next = upsell(open(AppFixtures.install("com.example.social", 10103, "Social", false)));
        assertEquals(OfferDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("103", next.getStringExtra("offer"));

        // Nothing to offer for a Google app: the Google service notice.
        dialog = open(AppFixtures.install("com.google.android.youtube", 10104, "YouTube", false));
        // The Google notice replaces the upsell instead of appearing beside it.
        assertTrue(shown(dialog, R.id.lyGoogleServiceNotice) && !shown(dialog, R.id.lyUpsell));
    }

    @Test
    public void unblockTemporaryUnblockCancelBackAndDontShow()
    {
        BasicService music = AppFixtures.install("com.example.music", 10101, "Music", false);
        UnblockDialogActivity dialog = open(music);
        dialog.findViewById(R.id.unblockButton).performClick();
        assertTrue(dialog.isFinishing() && !music.isBlocked());

        dialog = open(music);
        // A temporary unblock also clears the block and closes the dialog.
        dialog.findViewById(R.id.unblockTempButton).performClick();
        assertTrue(dialog.isFinishing() && !music.isBlocked());

        // Back shows the confirmation, the second Back closes.
        dialog = open(music);
        // The first Back does not finish the dialog.
        dialog.onBackPressed();
        assertTrue(text(dialog, R.id.ignoreWarningText).contains("Music"));
        assertFalse(dialog.isFinishing());
        dialog.onBackPressed();
        assertTrue(dialog.isFinishing());

        // "Don't show" closes, and the next cancel closes at once.
        dialog = open(music);
        dialog.findViewById(R.id.cancelButton).performClick();
        dialog.findViewById(R.id.checkDontShow).performClick();
        assertTrue(dialog.isFinishing());
        // The choice carries over to a new dialog instance, which closes on cancel without asking
        // again.
        dialog = open(music);
        dialog.findViewById(R.id.cancelButton).performClick();
        assertTrue(dialog.isFinishing() && music.isBlocked());
    }
}
