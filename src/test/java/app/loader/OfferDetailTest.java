/*
 * Robolectric tests of the offer purchase screens, run against a StubAccount that serves offers,
 * purchases and settings and is synced before each screen opens. buyAndConfirm takes
 * OfferDetailActivity through buy and the confirm dialog, then idles the main looper. The tests
 * then wait for the result text, the upsell SMS dialog or a toast. Each test creates its own stub
 * account, and tearDown stops it.
 */
package app.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.brirevio.globe.de.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailTest {
    /**
     * Created inside each test, because each one needs different offers and settings.
     */
    private StubAccount account;

    @After
    public void tearDown() {
        account.stop();
    }

    /** Opens the offer's detail, taps buy and confirms the purchase. */
    private OfferDetailActivity buyAndConfirm(String offer) throws Exception {
        // setup() runs the activity through create, start and resume, with the offer id in the
        // offer extra.
        final OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfferDetailActivity.class).putExtra("offer", offer)).setup().get();
        detail.findViewById(R.id.detailBuy).performClick();
        // The dialog appears asynchronously, so the test polls until the latest dialog is a
        // ConfirmDialog before pressing its positive button.
        StubAccount.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted after the click.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void aPurchaseIsAnsweredUnpaidAndGrantsNothing() throws Exception {
        // A single offer, c1, priced 150 and synced before the screen opens.
        account = new StubAccount().offer("c1", "Video day", 150).sync();
        final OfferDetailActivity detail = buyAndConfirm("c1");
        final TextView result = (TextView) detail.findViewById(R.id.detailResult);
        StubAccount.waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.purchase_unpaid), result.getText().toString());
        // An unpaid answer leaves the activity's result as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        // A fresh sync shows that the server recorded no purchase.
        assertTrue(SyncManager.refresh().get());
        assertTrue(account.store().getPurchases().isEmpty());

        // The server no longer sells the offer: the answer says so.
        account.server.data.getJSONArray("offers").getJSONObject(0).put("availability", 2);
        final TextView refused = (TextView) buyAndConfirm("c1").findViewById(R.id.detailResult);
        StubAccount.waitFor(() -> refused.getVisibility() == View.VISIBLE);
        assertEquals(detail.getString(R.string.purchase_unavailable), refused.getText().toString());
    }

    /**
     * Confirms the upsell SMS dialog and checks the SMS that went out. It then answers with a sent
     * broadcast carrying resultCode and returns the dialog's result title.
     */
    private TextView sendUpsell(OfferDetailActivity detail, int resultCode) throws Exception {
        Dialog upsell = ShadowDialog.getLatestDialog();
        assertTrue(upsell instanceof UpsellSmsConfirmDialog);
        upsell.findViewById(R.id.txtOK).performClick();
        // The shadow SmsManager keeps the last text message instead of sending it.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5550", sms.getDestinationAddress());
        assertEquals("Cc1", sms.getText());
        // The initial result code of the ordered broadcast is the sent status that
        // UpsellConfirmListener receives, the way an SMS sent intent reports it.
        detail.sendOrderedBroadcast(new Intent(UpsellConfirmListener.ACTION_SENT).setPackage(detail.getPackageName()),
                null, null, null, resultCode, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog switches to its sent layout on both success and failure.
        assertEquals(View.VISIBLE, upsell.findViewById(R.id.lySent).getVisibility());
        return (TextView) upsell.findViewById(R.id.txtSentResultTitle);
    }

    @Test
    public void aBuyerIsOfferedTheSmsUpgradeWhichShowsTheSentResultOrTheFailure() throws Exception {
        // A purchase of c1 in state 3 from a minute ago makes the buyer eligible for the upsell,
        // and the upsell number setting gives the SMS destination.
        account = new StubAccount().offer("c1", "Video day", 150).purchase("1", "c1", 3, StubAccount.NOW - 60);
        account.data.getJSONObject("settings").put("v.upsell_number", "5550");
        account.sync();

        // A generic failure code shows the failure title.
        OfferDetailActivity failed = buyAndConfirm("c1");
        assertEquals(failed.getString(R.string.upsell_offer_sent_failure_title),
                sendUpsell(failed, SmsManager.RESULT_ERROR_GENERIC_FAILURE).getText().toString());

        OfferDetailActivity sent = buyAndConfirm("c1");
        TextView title = sendUpsell(sent, Activity.RESULT_OK);
        // Success shows some other title; the exact text is not checked.
        assertTrue(!title.getText().toString().equals(sent.getString(R.string.upsell_offer_sent_failure_title)));
        // Tapping the sent confirmation finishes the detail screen with RESULT_OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSent).performClick();
        assertTrue(sent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(sent).getResultCode());
    }

    /**
     * Opens SettingsActivity with an offer extra, which shows the confirm dialog for that offer
     * directly.
     */
    private static SettingsActivity buy(String offer) {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("offer", offer)).setup().get();
    }

    @Test
    public void confirmIsHiddenWhenTheOffersGbDiffersFromTheSessions() throws Exception {
        // g3 needs bearer 3 and g4 needs bearer 4, while the session setting is bearer 4.
        account = new StubAccount().offer("g3", "3G pass", 150, "bearer", 3).offer("g4", "4G pass", 150, "bearer", 4);
        account.data.getJSONObject("settings").put("bearer", 4);
        account.sync();

        // The dialog for the mismatched offer hides its confirm button and explains which
        // connection the offer needs.
        buy("g3");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.txtOK).getVisibility());
        assertEquals("This offer works only on a 3G connection.",
                ((TextView) dialog.findViewById(R.id.txtConfirmDesc)).getText().toString());

        final SettingsActivity host = buy("g4");
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.subscribe)).setChecked(true);
        dialog.findViewById(R.id.txtOK).performClick();
        // Polls until the unpaid text appears in the latest toast.
        StubAccount.waitFor(() -> host.getString(R.string.purchase_unpaid).equals(ShadowToast.getTextOfLatestToast()));
    }
}
