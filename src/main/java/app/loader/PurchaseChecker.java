/*
 * Static rules over the store's offers and purchases. canBuy checks availability, the offer's
 * purchase limit against openPurchases, and an optional provider and category filter. check,
 * shouldOfferUpsell and needsConfirm narrow this to an expired purchase whose offer can still be
 * bought. populateDetails and applyInUseBadge decorate views.
 */
package app.loader;

import android.app.Activity;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirevio.globe.de.R;

/**
 * Rules of buying offers: whether an offer may be bought, whether an old purchase can be renewed
 * through its offer (upsell), and the detail lines of an offer.
 */
public final class PurchaseChecker
{
    private PurchaseChecker()
    {
    }

    /** Purchases of this offer that have not expired. */
    static int openPurchases(Offer offer)
    {
        AccountManager account = (AccountManager) ServiceLocator.getInstance(null).getService(5);
        int n = 0;
        for (Purchase p : account.store.getPurchases().values())
        {
            // Only records of this offer that have not expired count, so ended purchases make room
            // under the limit again.
            if (offer.getId().equals(p.getOfferId()) && !p.isExpired()) n++;
        }
        return n;
    }

    /**
     * The offer can be bought now: available, not ended, under its purchase limit (0 = none),
     * and, when a provider (info id) or category (info type) was chosen, one of its infos matches.
     */
    public static boolean canBuy(Offer offer, int provider, int category)
    {
        if (!offer.isAvailable()) return false;
        // With a limit of 2 and two running purchases the offer is refused. A limit of 0 skips the
        // count.
        if (offer.getMaxPurchases() > 0 && openPurchases(offer) >= offer.getMaxPurchases()) return false;
        // -1 in both means no filter, so no info needs to match.
        if (provider == -1 && category == -1) return true;
        for (OfferInfo info : offer.getInfos())
        {
            // One info must match both filters at once, and -1 in either accepts any value. For
            // example, provider 7 with category -1 matches any info whose id is 7.
            if ((provider == -1 || info.id == provider) && (category == -1 || info.type == category)) return true;
        }
        return false;
    }

    /** The purchase's offer can still be bought, so the purchase is worth renewing. */
    public static boolean check(Activity activity, Purchase purchase, Offer offer)
    {
        return purchase != null && offer != null && canBuy(offer, -1, -1);
    }

    /** An ended purchase whose offer can be bought again is offered for renewal. */
    public static boolean shouldOfferUpsell(Activity activity, Purchase purchase, Offer offer)
    {
        return purchase != null && purchase.isExpired() && check(activity, purchase, offer);
    }

    /** Opening a purchase asks to confirm a renewal when one is offered. */
    public static boolean needsConfirm(Activity activity, Purchase purchase, Offer offer)
    {
        return shouldOfferUpsell(activity, purchase, offer);
    }

    public static void applyInUseBadge(Activity activity, ImageView icon)
    {
        // The badge is drawn as the icon's foreground in its top end corner, so the icon image
        // itself stays as it is.
        icon.setForeground(activity.getDrawable(R.drawable.badge_in_use));
        icon.setForegroundGravity(Gravity.TOP | Gravity.END);
    }

    /** Fills the panel with the offer's data, duration and price lines (the price unless hidden). */
    public static void populateDetails(Activity activity, LinearLayout panel, Offer offer, boolean showPrice)
    {
        // Cleared first, so refilling a reused panel does not stack old lines.
        panel.removeAllViews();
        addLine(activity, panel, PriceFormatter.formatAmount(activity, offer.getDataSize()));
        addLine(activity, panel, PriceFormatter.formatDuration(activity, offer.getDuration()));
        if (showPrice) addLine(activity, panel, PriceFormatter.format(activity, offer.getPrice()));
    }

    private static void addLine(Activity activity, LinearLayout panel, String text)
    {
        TextView line = new TextView(activity);
        line.setText(text);
        panel.addView(line);
    }
}
