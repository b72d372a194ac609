/*
 * Saves the count of new offers under a fixed key in the default shared preferences. apply writes
 * in the background, so the call returns at once.
 */
package app.loader;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Keeps the number of new offers last announced in a notification.
 */
public final class OfferStore
{
    static final String KEY_NEW_OFFERS = "lf.de.new_offers";

    private OfferStore()
    {
    }

    public static void setNewOffersCount(Context context, int count)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_NEW_OFFERS, count).apply();
    }
}
