/*
 * Exercises app start-up around the SDK against a stub server whose address is stored as
 * server_url, so SyncManager.refresh() pulls the data file's purchases and settings. One test
 * covers what the VPN service's revoke does with an inactive purchase, another that the SDK
 * singleton is created once. A third covers how CoreUpdateTask and VpnCoreLoader fetch a new core
 * when the settings announce a new magic, and how DataEyeEngine.init treats an unsigned core. The
 * last covers where CarrierInfo takes the carrier name and code from.
 */
package app.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.brirevio.dataeyesdk.DataEyeAPI;
import com.brirevio.dataeyesdk.DataEyeVpnService;
import com.brirevio.globe.de.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Random;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import o.DataEyeEngine;
import o.\ufb88;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest
{
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start(0, new File("stubs/data/account.json"));
        // Port 0 lets the stub pick a free port, read back through port(); commit() writes
        // synchronously, so the URL is in place before any test code syncs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void aRevokeWithAnInactiveActivePurchaseRelaunchesWithAMessage() throws Exception
    {
        server.data.getJSONArray("purchases").getJSONObject(0).put("validity", 1600000000L);
        assertTrue(SyncManager.refresh().get());

        // Idling the main looper runs whatever onRevoke posted before the started activity intent
        // is read.
        Robolectric.buildService(DataEyeVpnService.class).create().get().onRevoke();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("n.msg", started.getStringExtra("notif.type"));
        assertEquals(app.getString(R.string.warn_exit_service_with_purchase), started.getStringExtra("notif.value"));
    }

    @Test
    public void theAppStartsTheSdkOnce()
    {
        // The app's own start has already created the SDK instance, and a later getInstance with
        // other arguments returns that same object.
        DataEyeAPI started = ReflectionHelpers.getStaticField(DataEyeAPI.class, "instance");
        assertNotNull(started);
        assertSame(started, DataEyeAPI.getInstance(app, "another", "key"));
    }

    @Test
    public void aNewCoreMagicDownloadsTheCoreAndTheUnsignedCoreIsRefused() throws Exception
    {
        // A download that breaks midway leaves no partial core, so a later check downloads again.
        server.serve("/cut", ex -> {
            // Sends headers and 1000 bytes, then throws, so the client sees the body end partway
            // through the download.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[1000]);
            ex.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        server.data.getJSONObject("settings").put("core.url", "http://localhost:" + server.port() + "/cut")
                .put("core.magic", "c0ffee01");
        assertTrue(SyncManager.refresh().get());
        // Backdates the loader's first check by three days (3 × 24 × 60 × 60 × 1000 = 259,200,000
        // ms) before the update task runs.
        VpnCoreLoader.firstCheckTime = System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000;
        new CoreUpdateTask(new VpnCoreLoader(app)).run();
        // The broken download must leave no corenew.dat behind.
        assertFalse(app.getFileStreamPath("corenew.dat").exists());

        // With core.url pointing at the working /core route, the downloaded jar has to carry the
        // announced magic in its magic.txt.
        server.data.getJSONObject("settings").put("core.url", "http://localhost:" + server.port() + "/core");
        assertTrue(SyncManager.refresh().get());
        new CoreUpdateTask(new VpnCoreLoader(app)).run();
        File downloaded = app.getFileStreamPath("corenew.dat");
        try (JarFile core = new JarFile(downloaded))
        {
            assertEquals("c0ffee01", new BufferedReader(new InputStreamReader(core.getInputStream(core.getEntry("magic.txt")))).readLine());
        }

        // The core's library is extracted whole, however the compressed entry reads.
        byte[] library = new byte[300000];
        // Seed 1 makes the bytes the same on every run, and random bytes barely compress, so the
        // stored entry stays about as large as the library.
        new Random(1).nextBytes(library);
        try (JarOutputStream core = new JarOutputStream(new FileOutputStream(downloaded)))
        {
            // The entry path uses the first supported ABI, so the library is looked up under this
            // device's ABI.
            core.putNextEntry(new ZipEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/libdataeye.so"));
            core.write(library);
        }
        // An empty core.jar sits beside the rewritten corenew.dat, which has no magic.txt and no
        // signature, so init refuses the core yet still extracts the library.
        Files.write(app.getFileStreamPath("core.jar").toPath(), new byte[0]);
        DataEyeEngine.init(app);
        // Waits until exactly one core refused line is logged under DataEyeEngine; after that,
        // coreMagic and coreClass must both be null.
        NetworkStateReceiverTest.await(() -> NetworkStateReceiverTest.logged("DataEyeEngine", "core refused") == 1);
        assertNull(VpnCoreLoader.coreMagic);
        assertNull(VpnCoreLoader.coreClass);
        assertArrayEquals(library, Files.readAllBytes(new File(app.getDir("lib", 0), "libdataeye.so").toPath()));
    }

    @Test
    public void carrierNameAndCodeComeFromTheNetworkThenTheSimAndAreCached() throws Exception
    {
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        // Clearing the singleton stands for a new process, so the next getInstance builds a fresh
        // CarrierInfo.
        ReflectionHelpers.setStaticField(CarrierInfo.class, "instance", null);
        tm.setSimOperatorName("Globe SIM");
        tm.setSimOperator("51502");
        CarrierInfo info = CarrierInfo.getInstance(app);
        assertEquals("Globe SIM", info.getCarrierName());
        assertEquals("51502", info.getCarrierCode());

        tm.setNetworkOperatorName("Globe Telecom");
        // Once a network operator is set, it wins over the SIM; from a comma-separated list only
        // the first code, 51503, is used.
        tm.setNetworkOperator("51503,51502");
        assertEquals("Globe Telecom", info.getCarrierName());
        assertEquals("51503", info.getCarrierCode());

        // A new process keeps the saved values over another SIM.
        ReflectionHelpers.setStaticField(CarrierInfo.class, "instance", null);
        // With the network values empty and a different SIM present, the new instance returns the
        // saved values: the name read first and the code read second.
        tm.setNetworkOperatorName("");
        tm.setNetworkOperator("");
        tm.setSimOperatorName("Other");
        tm.setSimOperator("51505");
        info = CarrierInfo.getInstance(app);
        assertEquals("Globe SIM", info.getCarrierName());
        assertEquals("51503", info.getCarrierCode());

        CarrierMappingStore.Mapping mapping = new CarrierMappingStore.Mapping();
        mapping.networkName = "Mapped";
        mapping.networkType = "99999";
        // While this static field holds a mapping, the carrier name and code come from it over the
        // saved values; the finally block sets it back to null so later tests are not affected.
        \ufb88.\u02cf = mapping;
        try
        {
            assertEquals("Mapped", info.getCarrierName());
            assertEquals("99999", info.getCarrierCode());
        }
        finally
        {
            \ufb88.\u02cf = null;
        }
    }
}
