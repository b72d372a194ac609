/*
 * Keeps one monitor per process. The Watch context captures the watching thread's looper the first
 * time CellOfferMonitor asks it for a system service. The stop then posts the switch-off onto that
 * looper, so listening ends on the same thread that began it. Start and stop both lock the
 * instance, so they never overlap.
 */
package o;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.util.HashMap;

import app.loader.AccountManager;
import app.loader.CellOfferMonitor;
import app.loader.ServiceLocator;

/**
 * The location-offers monitor: the synced location offers by name, and the cell watching of
 * CellOfferMonitor, started on screen on and stopped on screen off. The watching runs on a looper
 * thread of its own, as CellOfferMonitor.setListening prepares, loops and quits that thread's
 * looper; the stop is posted to the same thread.
 */
public final class \u0262
{
    /** Location offers are watched while the screen is on. */
    public static boolean \u02ca = true;

    /**
     * Created lazily in the factory below, under the class lock.
     */
    private static \u0262 instance;

    private final Context context;
    private Thread watcher;
    /**
     * Written on the watching thread and read by stop on another thread, hence volatile. Null
     * means that no looper is known yet or that the watching has been stopped.
     */
    private volatile Looper looper;

    private \u0262(Context context)
    {
        this.context = context;
    }

    public static synchronized \u0262 \u02ca(Context context)
    {
        if (instance == null)
        {
            // Keeps the application context when there is one, so the singleton holds no activity.
            // The first caller's context is used for the life of the process.
            instance = new \u0262(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The location offers of the last sync, by name (values are o.\u0109). */
    public HashMap<String, Object> \u02ce()
    {
        AccountManager account = (AccountManager) ServiceLocator.getInstance(context).getService(5);
        JSONArray records = account.store.getLocationOffers();
        HashMap<String, Object> offers = new HashMap<String, Object>();
        for (int i = 0; i < records.length(); i++)
        {
            \u0109 offer = new \u0109(records.optJSONObject(i));
            // Offers are keyed by name, so a later record with the same name replaces an earlier
            // one.
            offers.put(offer.\u02cf, offer);
        }
        return offers;
    }

    /** Starts watching the cells, unless the watching thread runs already. */
    public synchronized void \u02c8()
    {
        // A live thread means watching is running or starting, so a second start is ignored.
        if (watcher != null && watcher.isAlive()) return;
        // Cleared before the new thread starts, so that stop never uses the looper of a thread
        // that has ended.
        looper = null;
        watcher = new Thread(new Watch(context), "celloffers");
        watcher.start();
    }

    /** Stops watching the cells, on the watching thread. */
    public synchronized void \u1427()
    {
        Looper current = looper;
        // If the thread has not yet asked for a service, no looper is known and the stop does
        // nothing.
        if (current == null) return;
        // Cleared before posting, so a second stop posts nothing.
        looper = null;
        new Handler(current).post(new Runnable()
        {
            @Override
            public void run()
            {
                CellOfferMonitor.setListening(context, false);
            }
        });
    }

    /**
     * The watching thread. setListening asks its context for system services once it has
     * prepared the thread's looper, which is kept here for the stop.
     */
    private final class Watch extends ContextWrapper implements Runnable
    {
        Watch(Context base)
        {
            super(base);
        }

        @Override
        public Object getSystemService(String name)
        {
            // Set only by the first call made on a thread that has a looper. Later calls, and
            // calls made before the looper is prepared, leave the field alone.
            if (looper == null && Looper.myLooper() != null) looper = Looper.myLooper();
            return super.getSystemService(name);
        }

        @Override
        public void run()
        {
            // The thread ends when this call returns.
            CellOfferMonitor.setListening(this, true);
        }
    }
}
