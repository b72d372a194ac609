package app.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brirevio.dataeyesdk.VpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest
{
    @Test
    public void aTemporaryUnblockEndsOnTimeAndABlockEndsIt()
    {
        VpnManager vpn = (VpnManager) ServiceLocator.getInstance(RuntimeEnvironment.getApplication()).getService(3);
        BasicService music = AppFixtures.install("com.example.music", 10101, "Music", false);
        BasicService video = AppFixtures.install("com.example.video", 10102, "Video", false);
        long now = System.currentTimeMillis();
        music.block();
        music.unblockUntil(now + 60000);
        vpn.serviceRules.update(10101);
        assertFalse(music.isBlocked());
        assertFalse(vpn.serviceRules.isBlocked(10101));

        // The end has passed: the rules block it again with no update.
        music.unblockUntil(now - 1);
        assertTrue(music.isBlocked());
        assertTrue(vpn.serviceRules.isBlocked(10101));

        music.unblockUntil(now + 60000);
        music.block();
        assertTrue(vpn.serviceRules.isBlocked(10101));
        music.unblockUntil(now + 60000);
        music.unblock();
        music.unblockUntil(now - 1);
        assertFalse(vpn.serviceRules.isBlocked(10101));

        // A temporary unblock of an allowed app leaves it allowed after the end.
        video.unblockUntil(now - 1);
        assertFalse(video.isBlocked());
    }
}
