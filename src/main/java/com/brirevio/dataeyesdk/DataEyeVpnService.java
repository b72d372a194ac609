package com.brirevio.dataeyesdk;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The app's VPN service. A start establishes the interface with VpnService.Builder; the
 * ACTION_STOP command closes it and stops the service. Carrying the packets is the engine's
 * job, which is not part of this build, so no route leads the device's traffic into the
 * interface. On revoke it broadcasts VPN_REVOKED.
 */
public class DataEyeVpnService extends VpnService
{
    public static final String ACTION_STOP = "com.brirevio.dataeyesdk.action.STOP";
    public static final String ACTION_VPN_REVOKED = "com.brirevio.dataeyesdk.action.VPN_REVOKED";

    static volatile boolean running = false;
    static volatile boolean connected = false;

    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_STOP.equals(intent.getAction()))
        {
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        // cmd 5: the network changed while the hotspot is on (NetworkStateReceiver); the
        // interface is built anew.
        if (intent != null && intent.getIntExtra("cmd", 0) == 5) shutdown();
        running = true;
        if (tunnel == null)
        {
            try
            {
                tunnel = new Builder()
                        .setSession(getPackageName())
                        .addAddress(InetAddress.getByAddress(new byte[] {10, 8, 0, 2}), 32)
                        .establish();
            }
            catch (Exception e)
            {
                Log.e("DataEyeVpnService", "establish failed", e);
            }
        }
        connected = tunnel != null;
        return START_STICKY;
    }

    @Override
    public void onRevoke()
    {
        shutdown();
        sendBroadcast(new Intent(ACTION_VPN_REVOKED).setPackage(getPackageName()));
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        shutdown();
        super.onDestroy();
    }

    private void shutdown()
    {
        if (tunnel != null)
        {
            try
            {
                tunnel.close();
            }
            catch (IOException e)
            {
            }
            tunnel = null;
        }
        running = false;
        connected = false;
    }
}
