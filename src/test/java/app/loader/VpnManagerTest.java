package app.loader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.brirevio.dataeyesdk.DataEyeVpnService;
import com.brirevio.dataeyesdk.VpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class VpnManagerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final VpnManager vpn = (VpnManager) ServiceLocator.getInstance(app).getService(3);

    @Test
    public void theVpnStartsAndStopsThroughTheController()
    {
        vpn.controller.start();
        ServiceController<DataEyeVpnService> service =
                Robolectric.buildService(DataEyeVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(VpnManager.isRunning());
        assertTrue(vpn.status.isRunning());
        assertTrue(vpn.state.isEnabled());

        vpn.controller.stop();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(VpnManager.isRunning());
        assertFalse(vpn.controller.isRunning());
        assertFalse(vpn.state.isEnabled());
    }

    @Test
    public void blockingIsKeptPerServiceId()
    {
        install("com.example.music", 10101);
        install("com.example.video", 10102);
        ServiceStore store = ((ServiceHolder) ServiceLocator.getInstance(app).getService(1)).store;
        BasicService music = store.getService("com.example.music");

        vpn.controller.block(music.getId());
        assertTrue(vpn.serviceRules.isBlocked(10101));
        assertFalse(vpn.serviceRules.isBlocked(10102));
        assertTrue(store.getService(10101).isBlocked());
        assertTrue(new ServiceStore(app).isBlocked(10101));

        vpn.setBlocking(false);
        assertFalse(vpn.serviceRules.isBlocked(10101));
        vpn.setBlocking(true);
        music.unblock();
        vpn.controller.refresh(music.getId());
        assertFalse(vpn.serviceRules.isBlocked(10101));
    }

    private void install(String pkg, int uid)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, pkg);
    }
}
