/*
 * Covers the app's dialogs: the BaseDialog buttons, ShowDialogTask showing a BlockDialog over
 * DummyActivity, and how that host activity finishes through its dialog. DummyActivity is built
 * from an intent whose extra chooses the dialog: "message" for a text, or "message_id" for a
 * string resource. Each check reads the latest dialog from ShadowDialog.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.brirevio.dataeyesdk.DummyActivity;
import com.brirevio.globe.de.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    private static DummyActivity dummy(String extra, Object value)
    {
        // Values go in as strings by default. An Integer replaces the intent so the extra is an
        // int, which a string resource id must be.
        Intent intent = new Intent().putExtra(extra, String.valueOf(value));
        if (value instanceof Integer) intent = new Intent().putExtra(extra, (Integer) value);
        DummyActivity a = Robolectric.buildActivity(DummyActivity.class, intent).setup().get();
        // Drains the main looper so that a dialog posted during setup is showing before the test
        // looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void baseDialogOkClosesTheDialogAndUsageAccessOpensTheSettings()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // In the message form, OK closes only the dialog and leaves the activity running.
        BaseDialog message = new BaseDialog(activity, -1, R.string.dlg_vpn_off_message);
        message.show();
        message.findViewById(R.id.dlgOk).performClick();
        assertFalse(message.isShowing());
        assertFalse(activity.isFinishing());

        // Denies usage-stats access to this app before the prompt is shown.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        BaseDialog prompt = new BaseDialog(activity, R.string.dlg_vpn_off_message, false);
        prompt.show();
        prompt.findViewById(R.id.dlgSettings).performClick();
        // The settings button opens the usage-access screen and closes the prompt.
        assertEquals("android.settings.USAGE_ACCESS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void showDialogTaskShowsABlockDialogOnlyOnALiveActivity()
    {
        DummyActivity activity = dummy("message", "Hello");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof BlockDialog);
        assertTrue(shown.isShowing());
        // The block dialog cannot be dismissed by touching outside it.
        assertFalse(shadowOf(shown).isCancelableOnTouchOutside());

        // A second message replaces the first.
        new ShowDialogTask(activity, "Again", true, false).run();
        assertFalse(shown.isShowing());
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog object is shown; the old one is not reused.
        assertNotSame(shown, again);

        // On a finishing activity the task shows nothing, so the latest dialog is still the one
        // from before.
        activity.finish();
        new ShowDialogTask(activity, "Late", true, false).run();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dialogButtonListenerFinishesTheHostWithItsResult()
    {
        // A dialog built from a resource id finishes its host: OK with RESULT_OK, Cancel with
        // RESULT_CANCELED.
        DummyActivity ok = dummy("message_id", R.string.dlg_vpn_off_message);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgOk).performClick();
        assertTrue(ok.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());

        DummyActivity cancel = dummy("message_id", R.string.dlg_vpn_off_message);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlgCancel).performClick();
        assertTrue(cancel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
    }

    @Test
    public void theDummyActivityFinishesWithItsDialog()
    {
        DummyActivity closed = dummy("message", "Closed by OK");
        // The block dialog's OK button finishes the host once the looper runs.
        ShadowDialog.getLatestDialog().findViewById(R.id.blockOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isFinishing());

        DummyActivity cancelled = dummy("message", "Cancelled by back");
        // Cancelling the dialog, as the back key would, also finishes the host.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());

        // Cancelling the resource-id dialog likewise finishes its host.
        DummyActivity prompt = dummy("message_id", R.string.dlg_vpn_off_message);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prompt.isFinishing());
    }
}
