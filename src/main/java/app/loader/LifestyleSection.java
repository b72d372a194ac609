package app.loader;

import org.json.JSONObject;

/**
 * A dynamic lifestyle section, one record of the synced "sections": its page (title, url,
 * options), its banner (poster url), its place (order) and whether it is shown (eligible,
 * locked).
 */
public final class LifestyleSection {
    private final String title;
    private final String url;
    private final String options;
    private final String posterUrl;
    private final int order;
    private final boolean eligible;
    private final boolean locked;

    public LifestyleSection(JSONObject record) {
        title = record.optString("title");
        url = record.optString("url");
        options = record.optString("options");
        posterUrl = record.optString("poster", null);
        order = record.optInt("order");
        eligible = record.optBoolean("eligible");
        locked = record.optBoolean("locked");
    }

    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getOptions() { return options; }
    public String getPosterUrl() { return posterUrl; }
    public int getOrder() { return order; }
    public boolean isEligible() { return eligible; }
    public boolean isLocked() { return locked; }
}
