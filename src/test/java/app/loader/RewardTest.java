/*
 * Checks the reward screens against a stub account seeded from stubs/data/account.json: redeeming
 * a code on RewardEggActivity, spinning on LuckActivity, and the result dialog both end in. Each
 * screen sets loading while its request is out. result() polls that flag while idling the main
 * looper, then takes the latest dialog Robolectric recorded. Later tests skip the network and feed
 * raw answer bodies to RewardResultTask, or build RewardResultDialog directly. They pin how each
 * answer key, category and success flag maps to message, icon and title, and whether closing the
 * dialog finishes the screen.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirevio.globe.de.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {
    private StubAccount account;

    @Before
    public void startServer() throws Exception {
        account = new StubAccount().sync(new File("stubs/data/account.json"));
    }

    @After
    public void stopServer() {
        account.stop();
    }

    /** Waits for the screen's request to come back, and returns the result dialog it shows. */
    private static Dialog result(RewardEggActivity screen) throws Exception {
        // Up to 500 tries 10 ms apart, idling the main looper each time so the response callback
        // that clears loading gets to run.
        for (int i = 0; i < 500 && screen.loading; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(screen.loading);
        // Whatever dialog was shown last is returned, so this relies on each request showing
        // exactly one new dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog redeem(String code) throws Exception {
        RewardEggActivity screen = Robolectric.buildActivity(RewardEggActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etRewardCode)).setText(code);
        screen.findViewById(R.id.btnRedeem).performClick();
        return result(screen);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static int image(Dialog d) {
        // Reads back the resource id the drawable was created from, so icons compare as plain
        // ints.
        return shadowOf(((ImageView) d.findViewById(R.id.status_image)).getDrawable()).getCreatedFromResId();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aGoodCodeGivesCoinsOnceAndOtherCodesTheirMessages() throws Exception {
        Dialog won = redeem("WELCOME50");
        assertEquals(String.format(string(R.string.reward_egg_section_redeem_success_message), 50), text(won, R.id.genericMessage));
        assertEquals(R.drawable.luck_win_coin, image(won));
        assertEquals(string(R.string.reward_egg_status_success_title), text(won, R.id.status_title));

        // The same code a second time is rejected as a duplicate submission, which proves the stub
        // recorded the first redemption.
        Dialog again = redeem("WELCOME50");
        assertEquals(string(R.string.reward_egg_section_redeem_err_dup_submission), text(again, R.id.genericMessage));
        assertEquals(R.drawable.orange_warning, image(again));
        assertEquals(string(R.string.reward_egg_section_redeem_err_invalid_code), text(redeem("NOSUCHCODE"), R.id.genericMessage));
        // HOLD7 and the empty code get HTTP errors back from the stub, and the status number is
        // put into the message text.
        assertEquals("Something went wrong (error 503). Please try again later.", text(redeem("HOLD7"), R.id.genericMessage));
        assertEquals("Something went wrong (error 400). Please try again later.", text(redeem(""), R.id.genericMessage));
    }

    @Test
    public void aFailedRequestShowsTheGenericFailure() throws Exception {
        // With the stub stopped, the request cannot connect, and the dialog shows the generic
        // failure instead of an error code.
        account.stop();
        Dialog failed = redeem("WELCOME50");
        assertEquals(string(R.string.reward_egg_status_fail_message_generic), text(failed, R.id.genericMessage));
        assertEquals(R.drawable.orange_warning, image(failed));
    }

    @Test
    public void aSpinShowsItsCoinsOrNoReward() throws Exception {
        LuckActivity luck = Robolectric.buildActivity(LuckActivity.class).setup().get();
        // The wheel array decides the next spin's outcome: 0 coins gives the no-reward message, 25
        // gives a coin win with the amount filled in.
        account.server.data.put("wheel", new JSONArray().put(0));
        luck.findViewById(R.id.btnSpin).performClick();
        assertEquals(string(R.string.reward_egg_section_spin_no_reward), text(result(luck), R.id.genericMessage));

        account.server.data.put("wheel", new JSONArray().put(25));
        luck.findViewById(R.id.btnSpin).performClick();
        Dialog won = result(luck);
        assertEquals(String.format(string(R.string.reward_egg_section_redeem_success_message), 25), text(won, R.id.genericMessage));
        assertEquals(R.drawable.luck_win_coin, image(won));
    }

    @Test
    public void closingTheResultClosesTheScreenOnlyAfterASuccess() throws Exception {
        RewardEggActivity screen = Robolectric.buildActivity(RewardEggActivity.class).setup().get();
        // An answer with bc shows a failure dialog, and closing it only dismisses the dialog while
        // the screen stays open.
        new RewardResultTask(new RewardActivity(screen, null, null), 1, "{\"bc\":1}").run();
        Dialog failed = ShadowDialog.getLatestDialog();
        failed.findViewById(R.id.cancelButton).performClick();
        assertFalse(failed.isShowing());
        assertFalse(screen.isFinishing());

        // An answer with rcn is a success, and closing that dialog finishes the screen.
        new RewardResultTask(new RewardActivity(screen, null, null), 1, "{\"rcn\":5}").run();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answersWithoutAKnownKeyShowTheGenericMessageAsASuccessAndUnreadableOnesAsAFailure() throws Exception {
        RewardEggActivity screen = Robolectric.buildActivity(RewardEggActivity.class).setup().get();
        // An unknown key counts as a success with the generic message, while text that is not JSON
        // or an eg holding a string fail with the same message; each body is passed as the
        // assertion message so a failure names its case.
        for (String body : new String[] {"{\"other\":1}", "not json", "{\"eg\":\"x\"}"}) {
            new RewardResultTask(new RewardActivity(screen, null, null), 1, body).run();
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(body, string(R.string.reward_egg_status_fail_message_generic), text(d, R.id.genericMessage));
            assertEquals(body, body.contains("other"), string(R.string.reward_egg_status_success_title).equals(text(d, R.id.status_title)));
        }
    }

    @Test
    public void theSuccessIconFollowsTheRewardCategory() throws Exception {
        RewardEggActivity screen = Robolectric.buildActivity(RewardEggActivity.class).setup().get();
        String[] categories = {"rdp", "rcp", "rgp", "rs", "other"};
        int[] icons = {R.drawable.luck_win_offer, R.drawable.luck_win_voucher, R.drawable.luck_win_prize, R.drawable.luck_win_plan,
                R.drawable.green_check_mark};
        for (int i = 0; i < categories.length; i++) {
            // Each known category has its own success icon, and any other category falls back to
            // the green check mark.
            assertEquals(categories[i], icons[i], image(new RewardResultDialog(screen, "m", categories[i], true)));
        }
        // A failure keeps the layout's image and title whatever the category.
        RewardResultDialog failed = new RewardResultDialog(screen, "<b>m</b>", "rcn", false);
        assertEquals(R.drawable.orange_warning, image(failed));
        // The message is rendered as HTML, so the bold tags are dropped and only the text m
        // remains.
        assertEquals("m", text(failed, R.id.genericMessage));
    }
}
