/*
 * A plain mutable holder. The JSON constructor maps the short keys; the empty constructor leaves
 * the defaults for the caller to fill.
 */
package app.loader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push topic of NotificationRegistry (table "TT"): id "i", name "n", auto-open "a" and the
 * opted-out flag "o".
 */
public final class TopicEntry
{
    public String id;
    public String name;
    public boolean autoOpen;
    public boolean optedOut;

    TopicEntry()
    {
    }

    TopicEntry(final JSONObject json) throws JSONException
    {
        // The id is required: a missing "i" throws JSONException. The other keys default to "" and
        // false.
        id = json.getString("i");
        name = json.optString("n");
        autoOpen = json.optBoolean("a");
        optedOut = json.optBoolean("o");
    }
}
