/*
 * Wraps one purchase JSON record and reads its fields on each call. The opt getters give 0, false
 * or an empty string for missing keys, and only offerId is read once, in the constructor.
 * isExpired and isActive combine the status with the validity end, checked against the current
 * clock.
 */
package app.loader;

import org.json.JSONObject;

/**
 * A purchase of an offer, read from one record of the synced "purchases" array.
 * Status 1 pending, 2 active, 3 expired. Times are epoch seconds.
 */
public class Purchase
{
    private final JSONObject json;

    /** Id of the offer bought. */
    public final String offerId;

    /** Sort priority, copied from the offer when listed. */
    public int priority;

    public Purchase(JSONObject json)
    {
        this.json = json;
        // A JSON null or a missing "offer" gives null rather than the text "null", so an equals
        // test against an offer id is simply false.
        this.offerId = json.isNull("offer") ? null : json.optString("offer", null);
    }

    public String getId()
    {
        return json.optString("id");
    }

    public String getOfferId()
    {
        return offerId;
    }

    public int getStatus()
    {
        return json.optInt("status");
    }

    public int getPurchaseTime()
    {
        return json.optInt("time");
    }

    /** End of the purchase's validity, 0 for none. */
    public long getValidity()
    {
        return json.optLong("validity");
    }

    public boolean hasValidity()
    {
        return getValidity() > 0;
    }

    public boolean isExpired()
    {
        // Compares in epoch seconds, so a validity of 1000 at a clock of 1000 already counts as
        // expired. Status 3 is expired whatever the validity.
        return getStatus() == 3 || (hasValidity() && getValidity() <= System.currentTimeMillis() / 1000L);
    }

    public boolean isActive()
    {
        return getStatus() == 2 && !isExpired();
    }

    public String getPlanName()
    {
        return json.optString("plan");
    }

    public boolean isRenewable()
    {
        return json.optBoolean("renewable");
    }

    /** Order of relevance among purchases of one app; higher is more recent. */
    public int getRank()
    {
        return json.optInt("rank");
    }

    /** MB used and MB allowed. */
    public int getDataUsed()
    {
        return json.optInt("used");
    }

    public int getDataLimit()
    {
        return json.optInt("limit");
    }
}
