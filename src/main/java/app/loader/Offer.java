/*
 * Wraps one offer record and reads each field from the JSONObject on every call, so missing keys
 * fall back to defaults: mostly 0 or empty text, 100 for priority, 1 for availability and true for
 * highlight. Only code is read once, in the constructor. The derived checks chain: isTimeLimited
 * needs a positive end, isExpired compares that end with the current epoch second, and isAvailable
 * needs availability 1 and no expiry. The list and map getters build new collections on each call.
 */
package app.loader;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An offer of the account's catalogue, read from one record of the synced "offers" array.
 * Times are epoch seconds, durations seconds, data sizes MB, prices in the account's currency.
 */
public class Offer
{
    /**
     * The record is kept by reference, so later changes to it show through every getter except
     * code.
     */
    private final JSONObject json;

    /** The code the offer is bought with; offers without one are not listed. */
    public final String code;

    public Offer(JSONObject json)
    {
        this.json = json;
        // isNull covers both a missing key and a JSON null, so either gives a null code rather
        // than optString's text.
        this.code = json.isNull("code") ? null : json.optString("code", null);
    }

    public String getId()
    {
        return json.optString("id");
    }

    public String getName()
    {
        return json.optString("name");
    }

    public String getCategory()
    {
        return json.optString("category");
    }

    public double getPrice()
    {
        return json.optDouble("price", 0);
    }

    public boolean isFree()
    {
        // A missing price counts as 0, so the offer is free; negative prices count as free too.
        return getPrice() <= 0;
    }

    public long getDataSize()
    {
        return json.optLong("data");
    }

    /** How long a purchase of the offer lasts. */
    public int getDuration()
    {
        return json.optInt("duration");
    }

    /** How long a subscription renews for. */
    public long getSubscriptionDuration()
    {
        return json.optLong("subscription");
    }

    public long getAddedTime()
    {
        return json.optLong("added");
    }

    public long getEndTime()
    {
        return json.optLong("end");
    }

    public boolean isTimeLimited()
    {
        return getEndTime() > 0;
    }

    public boolean isExpired()
    {
        // end is in seconds, so the clock is divided by 1000; e.g. end 1000 is expired from epoch
        // second 1000 on, and end 0 never expires.
        return isTimeLimited() && getEndTime() <= System.currentTimeMillis() / 1000L;
    }

    public long getRolloverTime()
    {
        return json.optLong("rollover");
    }

    public int getPriority()
    {
        return json.optInt("priority", 100);
    }

    /** 1 available, 2 coming, 3 not purchasable, -1 withdrawn. */
    public int getAvailability()
    {
        return json.optInt("availability", 1);
    }

    public boolean isAvailable()
    {
        return getAvailability() == 1 && !isExpired();
    }

    public int getKind()
    {
        return json.optInt("kind");
    }

    public int getType()
    {
        return json.optInt("type");
    }

    /** The network generation the offer needs (3, 4), 0 for any. */
    public int getBearerId()
    {
        return json.optInt("bearer");
    }

    public int getMaxPurchases()
    {
        return json.optInt("max");
    }

    public boolean isHidden()
    {
        return json.optBoolean("hidden");
    }

    public boolean isDisabled()
    {
        return json.optBoolean("disabled");
    }

    /** Offers that can be bought now; the others are listed as coming. */
    public boolean isHighlightable()
    {
        return json.optBoolean("highlight", true);
    }

    public boolean isPreferred()
    {
        return json.optBoolean("preferred");
    }

    public boolean isUsed()
    {
        return json.optBoolean("used");
    }

    public String getImageUrl()
    {
        return json.isNull("image") ? null : json.optString("image", null);
    }

    /** Name of the drawable shown until (or instead of) the image. */
    public String getIconName()
    {
        // Unlike most text getters this gives null, not empty text, when the key is absent, and
        // ImageLoader.load treats null as the plain placeholder.
        return json.optString("icon", null);
    }

    public ArrayList<String> getBonusIds()
    {
        return strings(json.optJSONArray("bonus"));
    }

    /** The apps (package names) whose traffic the offer covers. */
    public ArrayList<String> getPackages()
    {
        return strings(json.optJSONArray("apps"));
    }

    /** Hidden codes: scanned QR code to the offer id it unlocks. */
    public HashMap<String, String> getHiddenCodes()
    {
        HashMap<String, String> codes = new HashMap<String, String>();
        JSONObject o = json.optJSONObject("codes");
        if (o != null)
        {
            for (Iterator<String> it = o.keys(); it.hasNext();)
            {
                String k = it.next();
                codes.put(k, o.optString(k));
            }
        }
        return codes;
    }

    public ArrayList<OfferInfo> getInfos()
    {
        ArrayList<OfferInfo> infos = new ArrayList<OfferInfo>();
        JSONArray a = json.optJSONArray("infos");
        for (int i = 0; a != null && i < a.length(); i++)
        {
            // Each entry must be a JSON object, since optJSONObject gives null otherwise and o is
            // used unchecked.
            JSONObject o = a.optJSONObject(i);
            OfferInfo info = new OfferInfo();
            info.id = o.optInt("id");
            info.type = o.optInt("type");
            // Read as an int here, while the offer's own price is a double.
            info.price = o.optInt("price");
            info.category = o.optString("category", null);
            info.name = o.optString("name", null);
            info.title = o.optString("title", null);
            info.description = o.optString("description", null);
            info.code = o.optString("code", null);
            info.status = o.optString("status", null);
            info.imageUrl = o.optString("imageUrl", null);
            info.terms = o.optString("terms", null);
            infos.add(info);
        }
        return infos;
    }

    static ArrayList<String> strings(JSONArray a)
    {
        ArrayList<String> list = new ArrayList<String>();
        // A null array gives an empty list; entries that are not strings come out as their text
        // form.
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optString(i));
        return list;
    }
}
