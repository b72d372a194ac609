package app.loader;

import org.json.JSONObject;

/**
 * A lifestyle section, read from one record of the synced "sections" array.
 */
public class LifestyleSection
{
    private final JSONObject json;

    public LifestyleSection(JSONObject json)
    {
        this.json = json;
    }

    public String getTitle()
    {
        return json.optString("title");
    }

    public String getUrl()
    {
        return json.optString("url");
    }

    public String getPosterUrl()
    {
        return json.optString("poster", null);
    }

    public String getOptions()
    {
        return json.optString("options", null);
    }

    public int getOrder()
    {
        return json.optInt("order");
    }

    public boolean isEligible()
    {
        return json.optBoolean("eligible", true);
    }

    public boolean isLocked()
    {
        return json.optBoolean("locked");
    }
}
