package com.brirevio.contextualplatform.sdk.impl;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import o.DeliveryMode;
import o.EventCallback;
import o.EventDispatcher;
import o.EventSource;
import o.Logger;
import o.NetworkEvent;
import o.Serializer;
import o.Storage;

/**
 * Emit a NetworkEvent if network is switched.
 */
public final class NetworkSwitchEventObservable
        implements EventDispatcher.Listener, EventSource<NetworkEvent>
{
    private final Context context;
    private final Storage storage;
    private final Serializer serializer;
    private final EventDispatcher dispatcher;

    private EventCallback<NetworkEvent> listener;
    private NetworkSwitchReceiver receiver;

    public NetworkSwitchEventObservable(
            final Context context,
            final Storage storage,
            final Serializer serializer,
            final EventDispatcher dispatcher)
    {
        this.context = context;
        this.storage = storage;
        this.serializer = serializer;
        this.dispatcher = dispatcher;

        // Registers under the same name the manifest receiver dispatches with, so its broadcasts
        // reach onBroadcast. The name must stay in step with getEventName and
        // NetworkSwitchReceiver.
        EventDispatcher.register("DEVICE/NETWORK/SWITCH", this);
    }

    @Override
    public List<NetworkEvent> queryEvents(final String uid, final boolean deleteAfterRead)
    {
        // Past events are not kept, so there is nothing to query.
        return null; // Not supported.
    }

    @Override
    public List<NetworkEvent> getEvents()
    {
        // Yields at most one event. The list is empty both when nothing changed and on the very
        // first detection, which is only stored.
        final NetworkEvent event = detectChange();
        return event != null ? Collections.singletonList(event) : Collections.<NetworkEvent>emptyList();
    }

    @Override
    public List<NetworkEvent> startObserving(final EventCallback<NetworkEvent> listener)
    {
        this.listener = listener;

        // Apps targeting Android 7.0 or later, on such devices, do not get CONNECTIVITY_ACTION
        // through manifest receivers, so only older combinations use the manifest component.
        if (requiresManifestReceiver(context))
        {
            /*
             * The application, device, or both do not support a registered broadcast receiver.
             * Try to enable the built-in receiver component.
             */
            final ComponentName componentName = new ComponentName(context, NetworkSwitchReceiver.class);
            final PackageManager pm = context.getPackageManager();
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

            // In this path no current status is returned. Events arrive later through the enabled
            // component and EventDispatcher.
            return null;
        }
        else
        {
            /*
             * The application, device, or both support registered broadcast receiver.
             * Register new receiver.
             */
            this.receiver = new NetworkSwitchReceiver();
            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // This registration stays active until stopObserving unregisters it.
            context.registerReceiver(receiver, filter);

            /* Send the current status of the network. */
            final NetworkEvent event = detectChange();
            return event != null ? Collections.singletonList(event) : Collections.<NetworkEvent>emptyList();
        }
    }

    @Override
    public boolean stopObserving()
    {
        /* In case listener is already terminated. */
        if (this.listener == null)
        {
            return false;
        }

        /* Disable the manifest receiver component. */
        final ComponentName componentName = new ComponentName(context, NetworkSwitchReceiver.class);
        final PackageManager pm = context.getPackageManager();
        // This is done in both observing modes. Disabling an already disabled component leaves it
        // disabled.
        pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // Unregister the receiver if any
        if (this.receiver != null)
        {
            // unregisterReceiver throws for a receiver that is not registered, so it is only
            // called when one was registered here.
            context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }

        // Clearing the listener makes a later stopObserving return false.
        this.listener = null;

        return true;
    }

    @Override
    public void onBroadcast(final Intent intent)
    {
        final String intentAction = intent.getAction();
        // The manifest receiver forwards any intent it gets, so other actions are logged and
        // ignored.
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction))
        {
            Logger.info("NetworkSwitchObs", "Received unwanted broadcast:" + intentAction);
            return;
        }

        // Only a fully CONNECTED active network is compared here, while detectChange itself also
        // accepts connecting states. Before startObserving the switch is left for later.
        if (listener != null && isConnected())
        {
            /* Send the current status of the network. */
            final NetworkEvent event = detectChange();
            if (event != null)
            {
                listener.onEvent(event);
            }
        }
    }

    @Override
    public String getEventName()
    {
        return "DEVICE/NETWORK/SWITCH";
    }

    @Override
    public DeliveryMode getMode()
    {
        return DeliveryMode.REALTIME;
    }

    /*
    Clears the last used network info so that the stored data is no longer used to create
    the switch event.
     */
    @Override
    public void clearLastUsedNetwork()
    {
        // After this, the next detection counts as the first one, so it is stored but not
        // reported.
        storage.edit().remove("LastUsedNetwork").commit();
    }

    /**
     * Return the network change event.
     * The first detected network is only stored and not reported.
     */
    private synchronized NetworkEvent detectChange()
    {
        NetworkEvent result = null;
        NetworkEvent event = null;
        final NetworkEvent lastUsedNetwork = loadLastUsedNetwork();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); // Requires permission: ACCESS_NETWORK_STATE
        final WifiManager wifiManager =
                (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (connectivityManager != null)
        {
            final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); // Requires permission: ACCESS_NETWORK_STATE
            final NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); // Requires permission: ACCESS_NETWORK_STATE

            // WiFi is checked before mobile, so a device with both connected is treated as on
            // WiFi.
            if (wifiInfo.isConnectedOrConnecting())
            {
                //Connected to WiFi
                // Get the current connected WiFi network information
                String currentNetworkInfo = wifiInfo.getExtraInfo();

                String currentNetworkName;

                final NetworkEvent.ChangeType connectionType =
                        NetworkEvent.ChangeType.DATA_TO_WIFI;

                // Without a WifiManager the value from getExtraInfo is kept and the name is empty.
                if (wifiManager != null)
                {
                    // Get the current connected WiFi BSSID
                    currentNetworkInfo = wifiManager.getConnectionInfo().getBSSID();

                    // Get the current connected WiFi network
                    currentNetworkName = wifiManager.getConnectionInfo().getSSID();
                }
                else
                {
                    currentNetworkName = "";
                }

                if (lastUsedNetwork != null)
                {
                    if ("WIFI".equals(lastUsedNetwork.currentNetwork))
                    {
                        if (!Objects.equals(currentNetworkInfo, lastUsedNetwork.previousNetwork))
                        {
                            //Still on WiFi, changed BSSID
                            event = buildEvent(lastUsedNetwork, currentNetworkInfo, currentNetworkName, "WIFI",
                                    NetworkEvent.ChangeType.WIFI_TO_WIFI);
                        }
                    }
                    else
                    {
                        //Connected to WiFi from mobile data
                        event = buildEvent(lastUsedNetwork, currentNetworkInfo, currentNetworkName, "WIFI", connectionType);
                    }
                }
                else
                {
                    //Connected to WiFi from mobile data
                    event = buildEvent(lastUsedNetwork, currentNetworkInfo, currentNetworkName, "WIFI", connectionType);
                }

            }
            else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting())
            {
                //Connected to a mobile network
                // Get the current connected mobile network information
                final String currentNetworkInfo = mobileInfo.getExtraInfo();
                // The subtype only affects the reported class label, not whether a change is
                // detected.
                final String currentNetworkType = getNetworkClass(mobileInfo.getSubtype());

                final NetworkEvent.ChangeType connectionType = NetworkEvent.ChangeType.WIFI_TO_DATA;

                if (lastUsedNetwork != null)
                {
                    if ("MOBILE".equals(lastUsedNetwork.previousNetwork))
                    {
                        if (!Objects.equals(currentNetworkInfo, lastUsedNetwork.previousNetworkInfo))
                        {
                            //Still on mobile data, changed network information
                            event = buildEvent(lastUsedNetwork, "MOBILE", currentNetworkInfo, currentNetworkType,
                                    NetworkEvent.ChangeType.DATA_TO_DATA);
                        }
                    }
                    else
                    {
                        //Connected to a mobile network from WiFi
                        event = buildEvent(lastUsedNetwork, "MOBILE", currentNetworkInfo, currentNetworkType, connectionType);
                    }
                }
                else
                {
                    //Connected to a mobile network from WiFi
                    event = buildEvent(lastUsedNetwork, "MOBILE", currentNetworkInfo, currentNetworkType, connectionType);
                }
            }
        }

        // A null event means no change, or neither WiFi nor mobile is connected. The stored
        // network is then left untouched.
        if (event != null)
        {
            // With no stored network the event only seeds the baseline and is never returned. Its
            // mode is reset from its previousNetwork field before saving.
            if (lastUsedNetwork == null)
            {
                if (event.previousNetwork.equals("MOBILE"))
                {
                    event.mode = NetworkEvent.ChangeType.WIFI_TO_DATA;
                }
                else
                {
                    event.mode =  NetworkEvent.ChangeType.WIFI_TO_WIFI;
                }

                saveLastUsedNetwork(event);
            }
            else
            {
                // The new event replaces the baseline, so the next call compares against this
                // state.
                saveLastUsedNetwork(event);
                result = event;
            }
        }

        return result;
    }

    /**
     * Build a event
     *
     * @param oldEvent old network even to copy old info
     * @param currentNetworkName current network name
     * @param currentNetworkInfo current network information
     * @param previousNetwork previous network information
     * @param mode network change mode
     *
     * @return A NetworkEvent object contains current network information
     */
    private static NetworkEvent buildEvent(
            final NetworkEvent oldEvent,
            final String currentNetworkName,
            final String currentNetworkInfo,
            final String previousNetwork,
            final NetworkEvent.ChangeType mode)
    {
        // Arguments go to the NetworkEvent constructor by position. The second, fourth and sixth
        // slots come from the old event's previousNetwork, previousNetworkInfo and currentNetwork,
        // or are null when there is no old event.
        if (oldEvent != null)
        {
            return new NetworkEvent(
                    currentNetworkName, oldEvent.previousNetwork, currentNetworkInfo,
                    oldEvent.previousNetworkInfo, previousNetwork,
                    oldEvent.currentNetwork, mode);
        }
        else
        {
            return new NetworkEvent(
                    currentNetworkName, null, currentNetworkInfo,
                    null, previousNetwork,
                    null, mode);
        }
    }

    /**
     * Return the last used network event.
     *
     * @return last used network event.
     */
    private NetworkEvent loadLastUsedNetwork()
    {
        final byte[] data = storage.read("LastUsedNetwork");
        // Nothing stored means the next change is treated as the first detection.
        if (data == null)
        {
            return null;
        }

        try
        {
            return (NetworkEvent)serializer.deserialize(data);
        }
        catch (IOException e)
        {
            // Unreadable stored data is treated like no stored network, so the next detection only
            // re-seeds it.
            return null;
        }
    }

    /**
     * Save last used network event.
     *
     * @param event event to save.
     */
    private void saveLastUsedNetwork(final NetworkEvent event)
    {
        // A null event leaves the existing baseline in place.
        if (event == null)
        {
            return;
        }

        final byte[] data = serializer.serialize(event);
        storage.edit().put("LastUsedNetwork", data).apply();
    }

    private static boolean requiresManifestReceiver(final Context context)
    {
        // We must add the given receiver into AndroidManifest.xml file if either device or application client is lower than Android 7.0.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N;
    }

    private boolean isConnected()
    {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            return false;
        }
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo(); // Requires permission: ACCESS_NETWORK_STATE
        // A null active network means no connection at all.
        return activeNetwork != null && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED);
    }

    /**
     * Return cellular network category.
     *
     * @param networkType network subtype which returns from {@link NetworkInfo#getSubtype()}
     *                   by using Network Mode Constants.
     *
     * @return 2G, 3G, 4G, 5G or Unknown since Android can hold many mobile network types.
     */
    private String getNetworkClass(final int networkType)
    {
        // Any subtype not listed below falls back to "Unknown".
        switch (networkType)
        {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";

            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";

            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP: // HSPA+
                return "3G";

            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";

            default:
                return "Unknown";
        }
    }

    /**
     * A broadcast receiver that waits for the specific intent messages containing network status updates.
     */
    public static class NetworkSwitchReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // The receiver keeps no state. It forwards every intent by event name, and
            // onBroadcast filters them.
            EventDispatcher.dispatch(intent, "DEVICE/NETWORK/SWITCH");
        }
    }
}
