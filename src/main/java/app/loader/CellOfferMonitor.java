/*
 * Watches cell location changes on one or two SIM subscriptions and compares each new area and
 * cell against a map of offers fetched through reflection. On a match it shows a location offer
 * notification, at most once per thirty minutes per offer key. setListening creates the monitors,
 * registers them with TelephonyManager, then blocks its calling thread in Looper.loop until a
 * later stop call quits that looper. Both monitors share the static lastTriggeredTimes map.
 * getCellKey reports the secondary monitor's area and cell when it last matched, otherwise the
 * primary's.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.SparseArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CellOfferMonitor extends PhoneStateListener
{
    /**
     * Static, and overwritten by every constructor call, so the context of the last monitor
     * created is used for all lookups and notifications.
     */
    private static Context appContext;

    /**
     * Maps an offer key to the time in ms its notification was last shown. The first constructor
     * creates it, and it survives a stop and restart.
     */
    private static HashMap <String, Long> lastTriggeredTimes;
    private static CellOfferMonitor primary, secondary;

    /**
     * Read and written under the "celloffers" lock in setListening; it is true from registration
     * until a stop or a failure.
     */
    private static boolean listening;
    /**
     * The looper prepared on the thread that started listening; a stop call from another thread
     * quits it, which ends that thread's loop.
     */
    private static Looper looper;

    /**
     * Minimum gap between repeat notifications for the same offer: 1000*60*30 = 1,800,000 ms.
     */
    private final long interval = 1000 * 60 * 30;

    /**
     * -1 means no known location. A cid of -1 also lets any cell in a matching area count, and
     * drops the ":cid" part from getCellKey.
     */
    private int lac, cid;
    /**
     * True when the last handled location change found a matching offer; getCellKey reads it to
     * choose between monitors.
     */
    private boolean matched;

    private EmptyRunnable helper;

    private CellOfferMonitor(Context context, int subId)
    {
        lac = -1;
        cid = -1;
        matched = false;
        helper = new EmptyRunnable(this);

        // For a positive subscription id on API 22 and above, the inherited private mSubId field
        // is set by reflection so this listener is tied to that SIM. Any failure here is
        // swallowed.
        if (subId > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            try
            {
                // HACK: this is a hack to associate to a cell SIM
                Class cls = this.getClass().getSuperclass();
                Field field = cls.getDeclaredField("mSubId");
                field.setAccessible(true);
                field.set(this, subId);
            }
            catch (Exception e)
            {

            }
        }

        appContext = context;

        if (lastTriggeredTimes == null)
            lastTriggeredTimes = new HashMap <String, Long> ();
    }

    @Override
    public final void onCellLocationChanged(CellLocation location)
    {
        super.onCellLocationChanged(location);

        if (location == null)
            return;

        // For GSM, the area is the LAC and the cell is the CID. For CDMA, the system id stands in
        // for the area and the base station id for the cell. Any other location type is ignored.
        int newLAC = 0, newCID = 0;
        if (location instanceof GsmCellLocation)
        {
            newCID = ((GsmCellLocation)location).getCid();
            newLAC = ((GsmCellLocation)location).getLac();
        }
        else if (location instanceof CdmaCellLocation)
        {
            newCID = ((CdmaCellLocation)location).getBaseStationId();
            newLAC = ((CdmaCellLocation)location).getSystemId();
        }
        else
        {
            return;
        }

        // Work runs only when the area or the cell changed, so repeated callbacks for the same
        // cell neither notify again nor cancel.
        if (newLAC != lac || newCID != cid)
        {
            lac = newLAC;
            cid = newCID;

            final int ulac = lac, ucid = cid;
            // Any reflective or cast failure in this block clears the match and resets the area
            // and cell to -1, so the next callback counts as a change even for the same cell.
            try
            {
                boolean success = false;
                // Fetches the offers through reflection: a static method taking the context
                // returns an object, and a no-argument method on that object returns the offers
                // keyed by string.
                Object offersMonitor = ClassLoaderAccess.loadClass("o.\u0262")
                        .getMethod("\u02ca", Context.class)
                        .invoke(null, appContext);
                HashMap <String, Object> offers = (HashMap <String, Object>)
                        ClassLoaderAccess.loadClass("o.\u0262").getMethod("\u02ce")
                                .invoke(offersMonitor);

                long current = System.currentTimeMillis();

                // An offer matches when its SparseArray field has an entry for the area, and
                // either the cell is -1 or that entry's list contains the cell. For example, area
                // 100 with list [5, 7] matches cell 7 but not cell 9.
                for (Map.Entry <String, Object> pair : offers.entrySet())
                {
                    if (ClassLoaderAccess.loadClass("o.\u0109").getField("\u1d63")
                            .get(pair.getValue()) != null &&
                            ((SparseArray)
                                    ClassLoaderAccess.loadClass("o.\u0109").getField("\u1d63")
                                            .get(pair.getValue())).get(ulac) != null)
                    {
                        if (ucid == -1 ||
                                ((ArrayList<Integer>)
                                        ((SparseArray)
                                                ClassLoaderAccess.loadClass("o.\u0109").getField("\u1d63")
                                                .get(pair.getValue()))
                                                .get(ulac)).contains(ucid))
                        {
                            success = true;

                            // The offer's string field is its key in lastTriggeredTimes. A first
                            // match, or one more than 30 minutes after the last, notifies and
                            // stamps the current time. For example, a match at t+20 min after a
                            // notice at t is skipped, while one at t+31 min is shown.
                            if (!lastTriggeredTimes.containsKey(
                                    ClassLoaderAccess.loadClass("o.\u0109").getField("\u02cf")
                                            .get(pair.getValue())) ||
                                    current - lastTriggeredTimes.get(
                                            ClassLoaderAccess.loadClass("o.\u0109").getField("\u02cf")
                                                    .get(pair.getValue())) > interval)
                            {
                                NotificationHelper.showLocationOfferNotification(appContext,
                                        (String) ClassLoaderAccess.loadClass("o.\u0109").getField("\u02cf")
                                                .get(pair.getValue()));

                                lastTriggeredTimes.put((String)
                                        ClassLoaderAccess.loadClass("o.\u0109").getField("\u02cf")
                                                .get(pair.getValue()), current);

                                // Stops at the first offer that notifies. A match still inside its
                                // cooldown sets success, but the loop goes on to later offers.
                                break;
                            }
                        }
                    }
                }

                matched = success;

                // On any match, a static method reached through reflection is called with (1, 1).
                // With no match, any shown location notification is cancelled.
                if (success)
                {
                    ClassLoaderAccess.loadClass("o.\u068b").getMethod("\u02cb", int.class, int.class)
                            .invoke(null, 1, 1);
                }

                if (!success)
                {
                    NotificationHelper.cancelLocationNotification(appContext);
                }
            }
            catch (Exception ex) { matched = false; lac = cid = -1; }
        }
    }

    /**
     * Returns "lac" or "lac:cid", for example "1234:5678", or just "1234" when cid is -1. It
     * returns null when no primary monitor exists. The secondary is used only when it exists and
     * last matched.
     */
    public static String getCellKey()
    {
        return primary == null ? null :
                (secondary == null || !secondary.matched ?
                        String.valueOf(primary.lac) + (primary.cid == -1 ? "" : ":" + primary.cid) :
                        String.valueOf(secondary.lac) + (secondary.cid == -1 ? "" : ":" + secondary.cid));
    }

    @SuppressLint("NewApi")
    public static void setListening(Context context, boolean listen)
    {
        if (context == null) return;

        TelephonyManager manager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        boolean loop = false;
        try
        {
            synchronized("celloffers")
            {
                // Start path. Looper.prepare throws if this thread already has a looper, and that
                // exception lands in the catch below, which tears everything down.
                if (listen && !listening)
                {
                    Looper.prepare();
                    looper = Looper.myLooper();

                    // HACK: this is a hack to associate to a cell SIM
                    if (primary == null)
                    {
                        // Monitors are built only when none exist; a stop sets them to null, so a
                        // restart builds fresh ones.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        {
                            SubscriptionManager submanager =
                                    SubscriptionManager.from(context);
                            // With fewer than two active subscriptions, a primary bound to no
                            // particular subscription is created, and a matching SIM found below
                            // then becomes the secondary.
                            if (submanager.getActiveSubscriptionInfoCount() < 2)
                            {
                                primary = new CellOfferMonitor(context, -1);
                            }

                            // no active SIM gives no list
                            List<SubscriptionInfo> infos = submanager.getActiveSubscriptionInfoList();
                            // Each active subscription with MCC 515 and MNC 2 gets a monitor bound
                            // to its id. The first becomes primary if none exists yet; later ones
                            // are assigned to secondary, each replacing the one before.
                            for (SubscriptionInfo info :
                                    infos != null ? infos : new ArrayList<SubscriptionInfo>())
                            {
                                if (info.getMcc() == 515 && info.getMnc() == 2)
                                {
                                    if (primary == null)
                                        primary = new CellOfferMonitor(context, info.getSubscriptionId());
                                    else
                                        secondary = new CellOfferMonitor(context, info.getSubscriptionId());
                                }
                            }
                        }
                        else
                        {
                            // Before API 22 there is no subscription API, so a single unbound
                            // monitor is used.
                            primary = new CellOfferMonitor(context, -1);
                        }
                    }

                    manager.listen(primary, LISTEN_CELL_LOCATION);
                    listening = true;

                    // Feeds in the current cell location right away, so a match is checked without
                    // waiting for the first change callback.
                    primary.onCellLocationChanged(((TelephonyManager) appContext
                            .getSystemService(Context.TELEPHONY_SERVICE))
                            .getCellLocation());

                    if (secondary != null)
                    {
                        manager.listen(secondary, LISTEN_CELL_LOCATION);
                        secondary.onCellLocationChanged(((TelephonyManager) appContext
                                .getSystemService(Context.TELEPHONY_SERVICE))
                                .getCellLocation());
                    }

                    loop = true;
                }
                else if (!listen && listening && primary != null)
                {
                    // Stop path. Both monitors are unregistered and dropped, and the listening
                    // thread's looper is quit so its Looper.loop call returns.
                    manager.listen(primary, LISTEN_NONE);
                    primary = null;

                    if (secondary != null)
                    {
                        manager.listen(secondary, LISTEN_NONE);
                        secondary = null;
                    }

                    looper.quit();
                    listening = false;
                }
            }
            // the listening thread loops outside the lock, so a stop from any thread can take it
            if (loop) Looper.loop();
        }
        catch (Exception e)
        {
            // On any failure, both listeners are unregistered, the shared state is reset and the
            // looper is quit.
            if (primary != null) manager.listen(primary, LISTEN_NONE);
            if (secondary != null) manager.listen(secondary, LISTEN_NONE);

            listening = false;
            primary = secondary = null;

            if (looper != null) looper.quit();
        }
    }
}
