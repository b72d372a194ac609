/*
 * Tests the per-app blocking screen. Two fixture apps are installed: an ordinary one with uid
 * 10101 and, with the last flag true, one that asks before blocking, with uid 10001. HostActivity
 * is opened and each row's button is driven. Results are checked in the activity's VpnManager
 * rules, in a fresh ServiceStore for the saved state, and on the BasicService objects. The tests
 * cover the confirmation dialog, the three list modes and timed unblocks.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest
{
    private BasicService music;
    private BasicService phone;
    private HostActivity host;
    private VpnManager vpn;

    @Before
    public void open()
    {
        music = AppFixtures.install("com.example.music", 10101, "Music", false);
        phone = AppFixtures.install("com.android.phone", 10001, "Phone", true);
        host = Robolectric.setupActivity(HostActivity.class);
        // Taken from the activity, so the rule checks see the same instance that the buttons
        // change.
        vpn = host.vpnManager;
    }

    private Button button(String name)
    {
        // Each row is a LinearLayout with the label as its first child and the button as its
        // second; null means the app has no row in the current mode.
        LinearLayout list = (LinearLayout) host.findViewById(R.id.hostList);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            LinearLayout row = (LinearLayout) list.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().equals(name)) return (Button) row.getChildAt(1);
        }
        return null;
    }

    private Dialog click(String name)
    {
        button(name).performClick();
        // Returns the latest dialog, so this is only meaningful for a click that opens one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anOrdinaryAppIsBlockedAndUnblockedAtOnce()
    {
        button("Music").performClick();
        assertTrue(vpn.serviceRules.isBlocked(10101) && new ServiceStore(host).isBlocked(10101)); // kept across a restart
        assertEquals("Unblock", button("Music").getText().toString());
        button("Music").performClick();
        assertFalse(vpn.serviceRules.isBlocked(10101));
        assertEquals("Block", button("Music").getText().toString());
    }

    @Test
    public void aFundamentalAppAsksFirst()
    {
        Dialog dialog = click("Phone");
        // Cancel closes the dialog and leaves the app unblocked.
        dialog.findViewById(R.id.tvCancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(phone.isBlocked());

        // The button text switches between "Block" and "Unblock".
        click("Phone").findViewById(R.id.tvOK).performClick();
        assertTrue(vpn.serviceRules.isBlocked(10001));
        assertEquals("Unblock", button("Phone").getText().toString());

        // Unblock one leaves the other blocked apps blocked; unblock all frees them all.
        button("Music").performClick();
        // For a blocked app of this kind, the unblock dialog's cancel unblocks only that app
        // (Music stays blocked), while OK unblocks every blocked app, as the second OK below
        // shows.
        click("Phone").findViewById(R.id.tvCancel).performClick();
        assertFalse(phone.isBlocked());
        assertTrue(music.isBlocked());
        // This OK answers the block dialog, so Phone is blocked again.
        click("Phone").findViewById(R.id.tvOK).performClick();
        click("Phone").findViewById(R.id.tvOK).performClick();
        assertFalse(phone.isBlocked() || music.isBlocked());
        // The rules are freed as well, not only the BasicService state.
        assertFalse(vpn.serviceRules.isBlocked(10101));
    }

    @Test
    public void theModesListAllBlockedOrAllowedApps()
    {
        button("Music").performClick();
        // Mode two lists only blocked apps, so the unblocked Phone has no row.
        host.findViewById(R.id.btnModeTwo).performClick();
        assertEquals("Blocked apps", host.getTitle().toString());
        assertNull(button("Phone"));

        // Mode three lists only allowed apps, so the blocked Music has no row.
        host.findViewById(R.id.btnModeThree).performClick();
        assertEquals("Allowed apps", host.getTitle().toString());
        assertNull(button("Music"));
        click("Phone").findViewById(R.id.tvOK).performClick();
        // Blocking in this mode removes the row at once.
        assertNull(button("Phone"));

        host.findViewById(R.id.btnModeOne).performClick();
        // Mode one lists every app, so both rows come back.
        assertEquals(2, ((LinearLayout) host.findViewById(R.id.hostList)).getChildCount());
        host.findViewById(R.id.btnClose).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aTemporaryUnblockEndsOnTimeAndABlockEndsIt()
    {
        // unblockUntil takes an absolute time in milliseconds.
        long now = System.currentTimeMillis();
        music.block();
        music.unblockUntil(now + 60000);
        // Pushes the app's current state into the rules.
        vpn.serviceRules.update(10101);
        assertFalse(vpn.serviceRules.isBlocked(10101));
        // The end has passed: the rules block it again with no update.
        music.unblockUntil(now - 1);
        assertTrue(vpn.serviceRules.isBlocked(10101));

        music.unblockUntil(now + 60000);
        // Blocking after a timed unblock cancels it.
        music.block();
        assertTrue(vpn.serviceRules.isBlocked(10101));
        // Of an allowed app it changes nothing.
        phone.unblockUntil(now - 1);
        assertFalse(phone.isBlocked());
    }
}
