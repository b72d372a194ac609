/*
 * Sits between the screens and AccountManager.Store: offer lookups pass straight through,
 * lifestyle sections are parsed from the stored data's "sections" array on first request and
 * cached until clearSections drops them, and images go to ImageLoader after the view's scale type
 * is set. The section cache is guarded by this object's lock.
 */
package app.loader;

import android.app.Activity;
import android.widget.ImageView;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Serves the account's offers, lifestyle sections and images to the screens, and the session's
 * data of the subscription.
 */
public final class Dispatcher
{
    /** The subscription of this session. */
    public final class Session
    {
        /** The network generation of the subscription (3, 4). */
        public int getDataGb()
        {
            // Reads the store on every call, so it follows the latest synced data.
            return store.getBearerId();
        }
    }

    public final Session session = new Session();

    private final AccountManager.Store store;
    private ArrayList<LifestyleSection> sections;

    Dispatcher(AccountManager.Store store)
    {
        this.store = store;
    }

    public Offer getOffer(String id)
    {
        return store.getOffer(id);
    }

    public synchronized boolean isSectionsLoaded()
    {
        return sections != null;
    }

    /** Reads the lifestyle sections of the stored account data. */
    public synchronized void loadSections()
    {
        // Parses into a fresh list and swaps it in at the end, so a caller holding the previous
        // list never sees it change; a missing "sections" array gives an empty, non-null list,
        // which isSectionsLoaded then reports as loaded.
        ArrayList<LifestyleSection> list = new ArrayList<LifestyleSection>();
        JSONArray a = store.getData().optJSONArray("sections");
        for (int i = 0; a != null && i < a.length(); i++) list.add(new LifestyleSection(a.optJSONObject(i)));
        sections = list;
    }

    public synchronized ArrayList<LifestyleSection> getSections()
    {
        // The first call after construction or clearSections parses the stored data; later calls
        // return the same list.
        if (sections == null) loadSections();
        return sections;
    }

    /** A new sync replaces the sections. */
    synchronized void clearSections()
    {
        sections = null;
    }

    public void loadImage(Activity activity, ImageView view, String url, ImageView.ScaleType scaleType)
    {
        view.setScaleType(scaleType);
        // No placeholder name, type 0 and no fading, so the view shows the plain placeholder until
        // the image arrives.
        ImageLoader.load(activity, view, url, null, 0, false);
    }
}
