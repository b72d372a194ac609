/*
 * Periodic job, scheduled by VpnCoreLoader, that compares the installed core's magic string with
 * the one from VpnManager. When they differ, it downloads the core from VpnManager's URL into
 * corenew.dat. The file is only staged here: VpnCoreLoader.loadCoreClass swaps it in for core.jar
 * the next time it prepares its class loader.
 */
package app.loader;

import android.content.Context;

import com.brirevio.dataeyesdk.VpnManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Runs periodically in the background to check for and download updated copies of the core.
 */
final class CoreUpdateTask implements Runnable
{
    private VpnCoreLoader owner;

    CoreUpdateTask(VpnCoreLoader owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        Context context = owner.context;
        if (context == null) return;

        InputStream in = null;
        OutputStream out = null;
        try
        {
            // remember when the update check first ran
            if (VpnCoreLoader.firstCheckTime == -1)
            {
                // firstCheckTime is static on VpnCoreLoader, so it keeps the first run's time for
                // the life of the process.
                VpnCoreLoader.firstCheckTime = System.currentTimeMillis();
            }

            VpnManager vpnManager =
                    (VpnManager) ServiceLocator.getInstance(context).getService(3);
            // The limit below is 1000*60*60*24*2 = 172,800,000 ms. A running VPN bypasses it, so
            // checks go ahead on every run.
            if (!vpnManager.controller.isRunning())
            {
                // skip the check unless two days have passed since the first one
                if (System.currentTimeMillis() -
                        VpnCoreLoader.firstCheckTime < 1000 * 60 * 60 * 24 * 2)
                    return;
            }

            // if there's already a core update, stop checking
            File newCoreFile = context.getFileStreamPath("corenew.dat");
            if (newCoreFile.exists()) return;

            String hash = VpnManager.getCoreMagic(context);
            if (hash == null) return;

            // Equal magic means the installed core is current. A null coreMagic never equals the
            // fetched value, so a download is attempted.
            if (hash.equals(VpnCoreLoader.coreMagic)) return;

            String coreURL = VpnManager.getCoreUrl(context);
            if (coreURL == null) return;

            URL url = new URL(coreURL);
            URLConnection connection = url.openConnection();
            in = connection.getInputStream();

            out = context.openFileOutput("corenew.dat",
                    Context.MODE_PRIVATE);

            // Copies the response into the file in chunks of up to 200 KB until the stream ends.
            byte[] buffer = new byte[200 * 1024];
            int bytesRead = 0;

            while ((bytesRead = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, bytesRead);
            }

            in.close();
            out.close();
        }
        catch (Exception e)
        {
            // a broken download is closed and its partial core removed, so a later check
            // downloads it again
            try
            {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (IOException ignored) { }
            // The partial file is deleted only when the output was actually opened; a failure
            // earlier in the run leaves the files untouched.
            if (out != null) context.getFileStreamPath("corenew.dat").delete();
        }
    }
}
