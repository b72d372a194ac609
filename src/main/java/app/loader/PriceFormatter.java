/*
 * Turns offer and purchase values into display strings built from format resources, always
 * formatting numbers with Locale.US. Prices go through fmt_price, data amounts pick MB, GB or
 * unlimited, and durations pick the largest whole unit. formatPurchase builds on formatDuration
 * for the time left.
 */
package app.loader;

import android.content.Context;

import com.brirevio.globe.de.R;

import java.util.Locale;

/**
 * Texts of offer rows: prices, data amounts (MB), durations (seconds) and a purchase's
 * status line.
 */
public final class PriceFormatter
{
    private PriceFormatter()
    {
    }

    public static String format(Context context, double price)
    {
        return String.format(Locale.US, context.getString(R.string.fmt_price), price);
    }

    public static String format(Context context, long seconds)
    {
        return formatDuration(context, seconds);
    }

    public static String formatAmount(Context context, double price)
    {
        return format(context, price);
    }

    /** A data amount in MB; 1024 MB and more in GB, 0 or less is unlimited. */
    public static String formatAmount(Context context, long mb)
    {
        if (mb <= 0) return context.getString(R.string.fmt_unlimited);
        if (mb < 1024) return String.format(Locale.US, context.getString(R.string.fmt_data_mb), mb);
        // Whole gigabytes print without a decimal and others with one: 2048 gives "2" and 1536
        // gives "1.5".
        String gb = mb % 1024 == 0 ? String.valueOf(mb / 1024) : String.format(Locale.US, "%.1f", mb / 1024.0);
        return String.format(Locale.US, context.getString(R.string.fmt_data_gb), gb);
    }

    /** Whole days, else whole hours, else minutes (at least 1); a negative time has expired. */
    public static String formatDuration(Context context, long seconds)
    {
        if (seconds < 0) return context.getString(R.string.time_expired);
        // Integer division truncates, so 172799 s, just under two days, counts as 1 day and shows
        // the singular text.
        long days = seconds / 86400L;
        if (days == 1) return context.getString(R.string.fmt_day);
        if (days > 1) return String.format(Locale.US, context.getString(R.string.fmt_days), days);
        long hours = seconds / 3600L;
        if (hours == 1) return context.getString(R.string.fmt_hour);
        if (hours > 1) return String.format(Locale.US, context.getString(R.string.fmt_hours), hours);
        // Below an hour it shows minutes, at least one, so both 30 s and 0 s show 1 minute.
        return String.format(Locale.US, context.getString(R.string.fmt_minutes), Math.max(1L, seconds / 60L));
    }

    /**
     * The plan name, and while the purchase has a validity (end time, epoch seconds) the time
     * left until it renews or ends, or that it has ended.
     */
    public static String formatPurchase(Context context, String plan, long now, long end, boolean renewable)
    {
        // With no validity end, only the plan name is shown.
        if (end <= 0) return plan;
        // An end equal to now is not ended. It goes on with a zero time left, which formatDuration
        // shows as 1 minute.
        if (end < now) return String.format(context.getString(R.string.fmt_purchase_ended), plan);
        String left = formatDuration(context, end - now);
        return String.format(context.getString(renewable ? R.string.fmt_purchase_renews : R.string.fmt_purchase_ends), plan, left);
    }
}
