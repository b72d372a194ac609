/*
 * Tracks the device's network bearer in static fields and notifies listeners when it changes.
 * onReceive stores the context and hands each broadcast to a new thread. handleIntent,
 * synchronized on the class, treats a Wi-Fi disable broadcast as the start of a 30-second timer
 * for checkWifiTimeout. It treats a connectivity broadcast as a trigger to recompute bearerType,
 * reset StateManager, invalidate ConnectionCache, report an event and reload the cellular DNS
 * servers. detectBearer, queryBearer and getOperatorName all share one helper object, created by
 * reflection and cached in cachedHelper. Several public methods return constants.
 */
package app.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

public final class NetworkStateReceiver extends BroadcastReceiver
{
	/**
	 * handleIntent calls this with the new bearerType only when the bearer has changed. A listener
	 * that does not implement this interface is called through a public onChanged(int) method,
	 * found by reflection.
	 */
	public interface BearerListener
	{
		public void onBearerChanged(int bearerType);
	}

	/**
	 * Bearer values are -1 before the first query or when the helper reports neither mobile nor
	 * Wi-Fi, 1 for Wi-Fi and 2 for mobile. previousBearer holds the value that bearerType had
	 * before its last change in handleIntent.
	 */
	static int previousBearer = -1;
	static int bearerType = -1;
	/**
	 * The DNS strings and their address bytes are filled only while the bearer is 2, and they are
	 * cleared by a connectivity broadcast on another bearer. A failed lookup leaves the string set
	 * while its address keeps the previous value.
	 */
	static String dnsServer1 = null;
	static byte [] dnsServer1Address = null;
	static String dnsServer2 = null;
	static byte [] dnsServer2Address = null;

	/**
	 * This holds the last mobile subtype class returned by detectBearer (0, 2, 3 or 4) and is
	 * guarded by the "BEARER_CHANGE" literal lock.
	 */
	private static int lastMobileBearer = 0;


	/**
	 * getWifiSsid sets this after its first successful read, and this class never clears it, so
	 * later network changes do not update it.
	 */
	private static String wifiSsid = null;

	/**
	 * When true, detectBearer passes each new mobile subtype class to a debug helper loaded by
	 * reflection.
	 */
	public static boolean debugMode = false;

	private Handler handler = null;
	private ReceiverWorker worker = new ReceiverWorker(this);

	/**
	 * Each onReceive call overwrites this field before its broadcast is handled.
	 */
	static Context appContext = null;
	// network helper obtained by reflection, created once
	private static Object cachedHelper = null;

	/**
	 * This returns the array itself, not a copy. It is null when the bearer is not 2 or no lookup
	 * has succeeded yet.
	 */
	public static byte [] getDnsServer1Address()
	{
		return dnsServer1Address;
	}

	public static byte [] getDnsServer2Address()
	{
		return dnsServer2Address;
	}

	/**
	 * This reads the cached value only; unlike isCellular(Context), it does not query while
	 * bearerType is still -1.
	 */
	public static boolean isCellular()
	{
		return bearerType == 2;
	}

	public static void clearState()
	{
	}

	public static boolean isDebugDisabled()
	{
		return false;
	}

	/**
	 * Runs the command, joins its standard output lines with no separator and returns the result.
	 * It returns an empty string when there is no output and null on IOException. Standard error
	 * is not read.
	 */
	private static String runShellCommand(final String command)
	{
		try
		{
			final Process process = Runtime.getRuntime().exec(command);
			final BufferedReader buffered = new BufferedReader(new InputStreamReader(process.getInputStream()));
			final StringBuilder builder = new StringBuilder();
			while (true)
			{
				String line = buffered.readLine();
				if (line == null)
				{
					buffered.close();
					process.destroy();
					return builder.toString();
				}

				builder.append(line);
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	/**
	 * Runs on the thread started by onReceive, one broadcast at a time, as the bearer and DNS fields
	 * are shared. A Wi‑Fi state change only starts the timer read by checkWifiTimeout. A
	 * connectivity change recomputes the bearer.
	 */
	static synchronized void handleIntent(final Context context, final Intent intent)
	{
		try
		{
			final String action = intent.getAction();
			if (action.equals("android.net.wifi.WIFI_STATE_CHANGED"))
			{
				// A missing extra reads as 0, which is WIFI_STATE_DISABLING, so it also starts the
				// timer.
				final int wifiState = intent.getIntExtra("wifi_state", 0);
				// Wi-Fi is disabling or disabled
				if (wifiState == WifiManager.WIFI_STATE_DISABLED || wifiState == WifiManager.WIFI_STATE_DISABLING)
				{
					wifiStateChanged = true;
					wifiStateTime = System.currentTimeMillis();
				}
				// The method returns before the VPN and hotspot check, so Wi-Fi state broadcasts
				// never start the service.
				return;
			}
			boolean vpnEnabled;
			try
			{
				// This is a reflective call to a static no-argument method on a class loaded
				// through ClassLoaderAccess, and its Boolean result decides whether the hotspot
				// check follows. On failure the cause is thrown, and the outer catch passes it on
				// unchecked.
				vpnEnabled = (Boolean) ClassLoaderAccess.loadClass("o.\u068b").getMethod("\u1428").invoke(null);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
			// With the VPN on and the Wi-Fi hotspot enabled or enabling, DataEyeVpnService is
			// started with cmd 5. This happens for every broadcast whose action is not
			// WIFI_STATE_CHANGED, not only for connectivity changes.
			if (vpnEnabled && isWifiApEnabled(context))
			{
				Class serviceClass = null;
				try
				{
					serviceClass = Class.forName("com.brirevio.dataeyesdk.DataEyeVpnService");
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
				final Intent serviceIntent = new Intent(context, serviceClass);
				serviceIntent.putExtra("cmd", 5);
				context.startService(serviceIntent);
			}
			if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			{
				final NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
				// A broadcast for a network that is not CONNECTED changes nothing, so a disconnect
				// keeps the last bearer and leaves the Wi-Fi timer running.
				if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED)
				{
					return;
				}
				// A connected network stops the Wi-Fi timer, so checkWifiTimeout will not reset
				// StateManager for it.
				wifiStateChanged = false;
				final int currentBearer = queryBearer(context);
				// For example, going from Wi-Fi to mobile turns 1 into 2, saves 1 in
				// previousBearer and reports event 104. A repeated broadcast for the same bearer
				// only refreshes or clears the DNS fields and calls detectBearer.
				final boolean changed = bearerType != currentBearer;
				if (changed)
				{
					previousBearer = bearerType;
					bearerType = currentBearer;
					StateManager.getInstance().reset();
					ConnectionCache.invalidate();
					int eventCode;
					switch (bearerType)
					{
						case 1:
							eventCode = 103;
							break;
						case 2:
							eventCode = 104;
							break;
						default:
							eventCode = 110;
							break;
					}
					EventReporter.getInstance(context).report(eventCode);
				}
				// The DNS servers come from the system properties net.dns1 and net.dns2. The
				// second is read only after the first is non-empty and resolves.
				if (bearerType == 2)
				{
					try
					{
						if ((dnsServer1 = runShellCommand("getprop net.dns1")) != null && !dnsServer1.isEmpty())
						{
							dnsServer1Address = InetAddress.getByName(dnsServer1).getAddress();
							if ((dnsServer2 = runShellCommand("getprop net.dns2")) != null && !dnsServer2.isEmpty())
							{
								dnsServer2Address = InetAddress.getByName(dnsServer2).getAddress();
							}
						}
					}
					catch (Exception e)
					{
						// unresolvable DNS entries are ignored
					}
				}
				else
				{
					dnsServer1Address = null;
					dnsServer1 = null;
					dnsServer2Address = null;
					dnsServer2 = null;
				}
				// Listeners hear only real changes. Iteration holds listenersLock, so addListener
				// and removeListener wait until every callback returns.
				if (listeners != null && changed)
				{
					synchronized (listenersLock)
					{
						final Iterator iterator = listeners.iterator();
						while (iterator.hasNext())
						{
							final Object listener = iterator.next();
							try
							{
								if (listener instanceof BearerListener)
								{
									((BearerListener) listener).onBearerChanged(bearerType);
									continue;
								}
								try
								{
									// Reflection errors and any other exception are printed, and
									// the loop moves on to the next listener.
									listener.getClass().getMethod("onChanged", int.class).invoke(listener, bearerType);
								}
								catch (NoSuchMethodException e)
								{
									e.printStackTrace();
								}
								catch (IllegalAccessException e)
								{
									e.printStackTrace();
								}
								catch (IllegalArgumentException e)
								{
									e.printStackTrace();
								}
								catch (InvocationTargetException e)
								{
									e.printStackTrace();
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				// The return value is ignored here; the call only updates lastMobileBearer and, in
				// debug mode, the debug helper.
				detectBearer(context);
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	@Override
	public final void onReceive(final Context context, final Intent intent)
	{
		// The static context is set before the thread starts, so it holds the newest broadcast's
		// context even while an older broadcast is still being handled.
		appContext = context;
		new Thread(new IntentDispatchRunnable(this, intent)).start();
	}

	static ArrayList listeners = null;
	static Object listenersLock = new Object();

	/**
	 * The list is created on first use. A listener that is already present by equals is not added
	 * again, so it is called once per change however often it is added.
	 */
	public static void addListener(final Object listener)
	{
		synchronized (listenersLock)
		{
			if (listeners == null)
			{
				listeners = new ArrayList();
			}
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	/**
	 * This removes one occurrence; an unknown listener or a list that was never created leaves
	 * nothing to do.
	 */
	public static void removeListener(final Object listener)
	{
		synchronized (listenersLock)
		{
			if (listeners != null && listeners.contains(listener))
			{
				listeners.remove(listener);
			}
		}
	}

	/**
	 * This queries only while bearerType is -1 and otherwise serves the cached value. If the
	 * helper reports neither bearer, the query repeats on every call.
	 */
	public static int getBearerForService(final VpnService service)
		throws Throwable
	{
		if (bearerType == -1)
		{
			bearerType = queryBearer(service);
		}
		return bearerType;
	}

	public static boolean isCellular(final Context context)
		throws Throwable
	{
		if (bearerType == -1)
		{
			bearerType = NetworkStateReceiver.queryBearer(context);
		}
		return bearerType == 2;
	}

	public static boolean isWifi(final Context context) throws Throwable
	{
		if (bearerType == -1)
		{
			bearerType = NetworkStateReceiver.queryBearer(context);
		}
		return bearerType == 1;
	}

	public static boolean isVpnDisabled()
	{
		return false;
	}

	/**
	 * A Wi-Fi disable broadcast sets this flag together with the time in milliseconds. A connected
	 * network clears it, as does checkWifiTimeout once 30 seconds have passed.
	 */
	static boolean wifiStateChanged = false;
	static long wifiStateTime = 0;

	/**
	 * For example, a raw SSID of "\"Home\"" becomes Home, since only one leading and one trailing
	 * quote are stripped. The method returns null while Wi-Fi is not connected and no SSID has
	 * been cached.
	 */
	public static String getWifiSsid(final Context context)
	{
		if (wifiSsid == null)
		{
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkInfo != null && networkInfo.isConnected())
			{
				final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				final String ssid = wifiManager.getConnectionInfo().getSSID();
				wifiSsid = ssid.replaceAll("^\"|\"$", "");
			}
		}
		return wifiSsid;
	}

	public static String getNullSsid()
	{
		return null;
	}

	/**
	 * Returns 1 for connected Wi-Fi, and 2, 3 or 4 for 2G, 3G or LTE mobile subtypes. It returns 0
	 * for anything else, including no network or an unlisted mobile subtype. The NetworkInfo comes
	 * from the cached helper, which is created first if needed.
	 */
	public static int detectBearer(final Context context) throws Throwable
	{
		if (cachedHelper == null)
		{
			try
			{
				cachedHelper = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", Context.class).invoke(null, context);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
		}
		NetworkInfo info;
		try
		{
			info = (NetworkInfo) ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ce").invoke(cachedHelper);
		}
		catch (Throwable t)
		{
			throw t.getCause();
		}
		if ((info != null) && info.isConnected())
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				return 1;
			}
			if (info.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				int type = 0;
				// 2G, 3G and LTE mobile subtypes
				switch (info.getSubtype())
				{
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_EDGE:
					case TelephonyManager.NETWORK_TYPE_CDMA:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_IDEN:
						type = 2;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						type = 3;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						type = 4;
						break;
					default:
						break;
				}
				// An unchanged subtype class returns at once, so the debug helper sees only
				// changes. For example, two LTE results in a row (4, then 4) reach it once.
				synchronized ("BEARER_CHANGE")
				{
					if (type == NetworkStateReceiver.lastMobileBearer)
					{
						return type;
					}
					NetworkStateReceiver.lastMobileBearer = type;
				}
				// Exceptions from the debug helper are swallowed, but an Error thrown as the cause
				// still propagates.
				if (NetworkStateReceiver.debugMode)
				{
					try
					{
						Object debugHelper;
						try
						{
							debugHelper = ClassLoaderAccess.loadClass("o.\u010d").getMethod("\u02ca", Context.class).invoke(null, context);
						}
						catch (Throwable t)
						{
							throw t.getCause();
						}
						try
						{
							ClassLoaderAccess.loadClass("o.\u010d").getMethod("\u02cb", Integer.TYPE).invoke(debugHelper, type);
						}
						catch (Throwable t)
						{
							throw t.getCause();
						}
					}
					catch (Exception e)
					{
						// failures of the debug hook are ignored
					}
				}
				return type;
			}
			return 0;
		}
		return 0;
	}

	/**
	 * Returns true while a Wi-Fi disable is pending and less than 30,000 ms old. On the first call
	 * after that it resets StateManager, clears the timer and returns false. For example, disabled
	 * at t and checked at t+31 s gives a reset and false.
	 */
	public static boolean checkWifiTimeout()
	{
		if (NetworkStateReceiver.wifiStateChanged)
		{
			if (System.currentTimeMillis() - NetworkStateReceiver.wifiStateTime > 30000)
			{
				StateManager.getInstance().reset();
				NetworkStateReceiver.wifiStateChanged = false;
				NetworkStateReceiver.wifiStateTime = 0;
			}
		}
		return NetworkStateReceiver.wifiStateChanged;
	}

	/**
	 * Helper result 0 gives 2 (mobile), 1 gives 1 (Wi‑Fi) and anything else gives -1. This never
	 * updates the static bearerType field.
	 */
	public static int queryBearer(final Context context) throws Throwable
	{
		// With no helper and no context, this returns previousBearer instead of querying.
		if (cachedHelper == null)
		{
			if (context != null)
			{
				try
				{
					cachedHelper = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", Context.class).invoke(null, context);
				}
				catch (Throwable t)
				{
					throw t.getCause();
				}
			}
			else
			{
				return NetworkStateReceiver.previousBearer;
			}
		}
		Object result;
		try
		{
			result = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca").invoke(cachedHelper);
		}
		catch (Throwable t)
		{
			throw t.getCause();
		}
		if ((Integer) result != 0)
		{
			if ((Integer) result != 1)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			return 2;
		}
	}

	/**
	 * The shared helper is created first if needed. A result that is not a String makes the cast
	 * throw ClassCastException.
	 */
	public static String getOperatorName(final Context context) throws Throwable
	{
		if (cachedHelper == null)
		{
			try
			{
				cachedHelper = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", Context.class).invoke(null, context);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
		}
		Object operatorName;
		try
		{
			operatorName = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02cb").invoke(cachedHelper);
		}
		catch (Throwable t)
		{
			throw t.getCause();
		}
		return (String) operatorName;
	}

	/**
	 * Scans WifiManager's declared methods for getWifiApState and invokes it; state 12 or 13 ends
	 * the scan with true. Invocation errors are printed and the scan goes on, and if no method
	 * matches the result is false.
	 */
	public static boolean isWifiApEnabled(final Context context)
	{
		final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		final Method[] declaredMethods = wifiManager.getClass().getDeclaredMethods();
		final int length = declaredMethods.length;
		int n = 0;
		while (true)
		{
			boolean apEnabled = false;
			search:
			{
				if (n >= length)
				{
					apEnabled = false;
					break search;
				}
				final Method method = declaredMethods[n];
				if (method.getName().equals("getWifiApState"))
				{
					try
					{
						// WIFI_AP_STATE_ENABLING or WIFI_AP_STATE_ENABLED
						final int apState = (int) method.invoke(wifiManager);
						if (apState == 12 || apState == 13)
						{
							apEnabled = true;
							break search;
						}
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					catch (InvocationTargetException e)
					{
						e.printStackTrace();
					}
				}
				++n;
				continue;
			}
			return apEnabled;
		}
	}

	/**
	 * True for bearer 1 or 2 from a fresh query; it neither reads nor updates bearerType.
	 */
	public static boolean isConnected(final Context context) throws Throwable
	{
		final int bearer = NetworkStateReceiver.queryBearer(context);
		boolean connected = false;
		if (bearer != -1)
		{
			connected = true;
		}
		return connected;
	}

	/**
	 * The boolean result of startScan is ignored; scan results arrive later by broadcast.
	 */
	public static void startWifiScan(final Context context)
	{
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).startScan();
	}

	/**
	 * This returns a constant, as do isDebugDisabled, isVpnDisabled, getNullSsid and
	 * getNetworkLabel.
	 */
	public static boolean isNetworkLimited()
	{
		return false;
	}

	public static void resetNetworkState()
	{
	}

	public static String getNetworkLabel()
	{
		return null;
	}

	// rethrows any throwable without declaring it
	private static final <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T
	{
		// The cast to T is erased, so the original throwable leaves unchanged whether or not it is
		// checked. The RuntimeException return type only lets callers write throw rethrow(t).
		throw (T)t;
	}
}
