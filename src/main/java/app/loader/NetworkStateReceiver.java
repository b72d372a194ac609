package app.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Tracks the active bearer in static fields shared by every instance and tells registered
 * listeners when it changes. queryBearer gives 1 for Wi‑Fi, 2 for mobile and -1 otherwise.
 */
public final class NetworkStateReceiver extends BroadcastReceiver
{
	public interface BearerListener
	{
		public void onBearerChanged(int bearerType);
	}

	/**
	 * -1 means not queried yet. The lazy getters below query only while bearerType is still -1.
	 */
	static int previousBearer = -1;
	static int bearerType = -1;
	static String dnsServer1 = null;
	/**
	 * Raw bytes from InetAddress.getAddress(), 4 for IPv4 and 16 for IPv6. Null unless the bearer
	 * is mobile.
	 */
	static byte [] dnsServer1Address = null;
	static String dnsServer2 = null;
	static byte [] dnsServer2Address = null;

	/**
	 * Last mobile generation from detectBearer (0, 2, 3 or 4). The debug hook runs only when this
	 * changes.
	 */
	private static int lastMobileBearer = 0;


	private static String wifiSsid = null;

	public static boolean debugMode = false;

	private Handler handler = null;
	private ReceiverWorker worker = new ReceiverWorker(this);

	/**
	 * Overwritten on every broadcast.
	 */
	static Context appContext = null;
	// network helper obtained by reflection, created once
	private static Object cachedHelper = null;

	public static byte [] getDnsServer1Address()
	{
		return dnsServer1Address;
	}

	public static byte [] getDnsServer2Address()
	{
		return dnsServer2Address;
	}

	/**
	 * Reads the cached value only, so it is false until some query has run.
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
	 * Output lines are joined with no separator. Null comes back only on IOException.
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
			action.equals("android.net.wifi.SCAN_RESULTS");
			if (action.equals("android.net.wifi.WIFI_STATE_CHANGED"))
			{
				final int wifiState = intent.getIntExtra("wifi_state", 0);
				// Wi-Fi is disabling or disabled
				if (wifiState == 1 || wifiState == 0)
				{
					// Cleared by the next CONNECTED event. If none arrives, checkWifiTimeout
					// resets state after 30 s.
					wifiStateChanged = true;
					wifiStateTime = System.currentTimeMillis();
				}
				return;
			}
			boolean enabled;
			try
			{
				enabled = (Boolean) ClassLoaderAccess.loadClass("o.\u068b").getMethod("\u1428", new Class[] {}).invoke(null, new Object[] {});
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
			// While the hotspot is on and the reflected check passes, the VPN service is started
			// with the command extra 5.
			if (enabled && isWifiApEnabled(context))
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
				final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
				// Only CONNECTED events go further. Connecting or disconnecting leaves the bearer
				// as it was.
				if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED)
				{
					return;
				}
				wifiStateChanged = false;
				final int currentBearer = queryBearer(context);
				final boolean changed = bearerType != currentBearer;
				if (changed)
				{
					previousBearer = bearerType;
					bearerType = currentBearer;
					// On a change, state and cached connections are dropped and one event is
					// reported: 103 for Wi‑Fi, 104 for mobile, 110 for anything else.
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
					EventReporter.getInstance(context).report(Integer.valueOf(eventCode));
				}
				// DNS servers come from system properties only on mobile, and net.dns2 is read
				// only after net.dns1 resolved. If resolution throws, the string field may hold
				// the new text while the address keeps its earlier value.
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
					// Any other bearer clears both servers, so the getters return null.
					dnsServer1Address = null;
					dnsServer1 = null;
					dnsServer2Address = null;
					dnsServer2 = null;
				}
				// Listeners run while listenersLock is held. A callback that calls addListener or
				// removeListener on the same thread would change the list during iteration. An
				// exception from one listener is printed and the loop goes on.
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
									// Listeners that are not BearerListener need a public
									// onChanged(int), because getMethod finds public methods only.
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
				// Runs after every CONNECTED event, even when the bearer is unchanged. The result
				// is ignored here, but it updates lastMobileBearer.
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
		appContext = context;
		// The intent is handled on a new thread so onReceive returns at once.
		new Thread(new IntentDispatchRunnable(this, intent)).start();
	}

	static ArrayList listeners = null;
	static Object listenersLock = new Object();

	/**
	 * An equal listener already in the list is not added twice. The list is created on first use.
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

	public static void removeListener(final Object listener)
	{
		synchronized (listenersLock)
		{
			if ((listeners != null) && (listeners.contains(listener)))
			{
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Queries once. After that the cached value is returned even if the network has changed.
	 */
	public static int getBearerForService(final VpnService VpnService)
		throws Throwable
	{
		if (bearerType == -1)
		{
			bearerType = queryBearer(VpnService);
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

	static boolean wifiStateChanged = false;
	static long wifiStateTime = 0;

	/**
	 * Once non-null, the SSID is returned as is, even after the network changes. It stays null
	 * while Wi‑Fi (type 1) is not connected.
	 */
	public static String getWifiSsid(final Context context)
	{
		if (wifiSsid == null)
		{
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
			final NetworkInfo networkInfo = connectivityManager.getNetworkInfo(1);
			if ((networkInfo != null) && (networkInfo.isConnected()))
			{
				final WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
				final String ssid = wifiManager.getConnectionInfo().getSSID();
				// Strips one leading and one trailing quote, e.g. "\"Home\"" becomes "Home".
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
	 * Returns 1 for Wi‑Fi, 2 to 4 for a mobile generation by subtype, and 0 when disconnected, for
	 * other types or for unknown subtypes.
	 */
	public static int detectBearer(final Context context) throws Throwable
	{
		if (cachedHelper == null)
		{
			final Object[] args = {context};
			try
			{
				final Object object = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", new Class[] {Context.class}).invoke(null, args);
				cachedHelper = object;
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
		}
		final Object helper = cachedHelper;
		NetworkInfo info;
		try
		{
			info = (NetworkInfo) ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ce", new Class[] {}).invoke(helper, new Object[] {});
		}
		catch (Throwable t)
		{
			throw t.getCause();
		}
		if ((info != null) && info.isConnected())
		{
			if (info.getType() == 1)
			{
				return 1;
			}
			if (info.getType() == 0)
			{
				int type = 0;
				// 2G, 3G and LTE mobile subtypes
				switch (info.getSubtype())
				{
					case 1:
					case 2:
					case 4:
					case 7:
					case 11:
						type = 2;
						break;
					case 3:
					case 5:
					case 6:
					case 8:
					case 9:
					case 10:
					case 12:
					case 14:
					case 15:
						type = 3;
						break;
					case 13:
						type = 4;
						break;
					default:
						break;
				}
				// A string literal is interned, so this lock is shared with any code that locks
				// the same literal. The compare and update happen atomically.
				synchronized ("BEARER_CHANGE")
				{
					if (type == NetworkStateReceiver.lastMobileBearer)
					{
						return type;
					}
					NetworkStateReceiver.lastMobileBearer = type;
				}
				if (NetworkStateReceiver.debugMode)
				{
					try
					{
						Object debugHelper;
						try
						{
							final Object[] args2 = {context};
							debugHelper = ClassLoaderAccess.loadClass("o.\u010d").getMethod("\u02ca", new Class[] {Context.class}).invoke(null, args2);
						}
						catch (Throwable t2)
						{
							throw t2.getCause();
						}
						try
						{
							final Object[] args3 = {type};
							ClassLoaderAccess.loadClass("o.\u010d").getMethod("\u02cb", new Class[] {Integer.TYPE}).invoke(debugHelper, args3);
						}
						catch (Throwable t3)
						{
							throw t3.getCause();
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
	 * True while a Wi‑Fi disable is pending. After more than 30000 ms it resets state, clears the
	 * flag and returns false.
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
	 * Helper result 0 gives 2 (mobile), 1 gives 1 (Wi‑Fi) and anything else gives -1. The local
	 * bearerType shadows the static field, so this never updates it.
	 */
	public static int queryBearer(final Context context) throws Throwable
	{
		if (cachedHelper == null)
		{
			if (context != null)
			{
				final Object[] args = {context};
				try
				{
					final Object object = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", new Class[] {Context.class}).invoke(null, args);
					cachedHelper = object;
				}
				catch (Throwable t)
				{
					throw t.getCause();
				}
			}
			else
			{
				// With no helper and a null context, the last known previous bearer is returned
				// and no helper is created.
				return NetworkStateReceiver.previousBearer;
			}
		}
		final Object helper = cachedHelper;
		Object result;
		try
		{
			result = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", new Class[] {}).invoke(helper, new Object[] {});
		}
		catch (Throwable t)
		{
			throw t.getCause();
		}
		int bearerType;
		if ((Integer) result != 0)
		{
			if ((Integer) result != 1)
			{
				bearerType = -1;
				return bearerType;
			}
			else
			{
				bearerType = 1;
				return bearerType;
			}
		}
		else
		{
			return 2;
		}
	}

	public static String getOperatorName(final Context context) throws Throwable
	{
		if (cachedHelper == null)
		{
			final Object[] args = {context};
			try
			{
				final Object object = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02ca", new Class[] {Context.class}).invoke(null, args);
				cachedHelper = object;
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
		}
		final Object helper = cachedHelper;
		Object o5;
		try
		{
			o5 = ClassLoaderAccess.loadClass("o.\u2113").getMethod("\u02cb", new Class[] {}).invoke(helper, new Object[] {});
		}
		catch (Throwable t)
		{
			throw t.getCause();
		}
		return (String) o5;
	}

	/**
	 * getWifiApState is not public API, so it is found by name among declared methods. The result
	 * is false when no such method exists or its call fails.
	 */
	public static boolean isWifiApEnabled(final Context context)
	{
		final WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
		final Method[] declaredMethods = wifiManager.getClass().getDeclaredMethods();
		final int length = declaredMethods.length;
		int n = 0;
		while (true)
		{
			boolean apEnabled = false;
			Label_0144:
			{
				if (n >= length)
				{
					apEnabled = false;
					break Label_0144;
				}
				final Method method = declaredMethods[n];
				if (method.getName().equals("getWifiApState"))
				{
					try
					{
						// WIFI_AP_STATE_ENABLING or WIFI_AP_STATE_ENABLED
						final int intValue = (int) method.invoke(wifiManager, new Object[0]);
						if (intValue == 12 || intValue == 13)
						{
							apEnabled = true;
							break Label_0144;
						}
					}
					catch (IllegalArgumentException ex)
					{
						ex.printStackTrace();
					}
					catch (IllegalAccessException ex2)
					{
						ex2.printStackTrace();
					}
					catch (InvocationTargetException ex3)
					{
						ex3.printStackTrace();
					}
				}
				++n;
				continue;
			}
			return apEnabled;
		}
	}

	/**
	 * True for any bearer but -1, mobile included.
	 */
	public static boolean isConnected(final Context context) throws Throwable
	{
		final int queryBearer = NetworkStateReceiver.queryBearer(context);
		boolean b = false;
		if (queryBearer != -1)
		{
			b = true;
		}
		return b;
	}

	public static void startWifiScan(final Context context)
	{
		((WifiManager) context.getSystemService("wifi")).startScan();
	}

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
	private static final <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
			throws T
	{
		throw (T)paramThrowable;
	}
}
