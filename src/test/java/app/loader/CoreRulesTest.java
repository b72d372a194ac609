/*
 * Checks account rules against the real services of the ServiceLocator: the time window of the
 * sign-up limiter, the texts of PriceFormatter, and which offers PurchaseChecker allows to be
 * bought, upsold or confirmed. Each test updates the shared account store with its own JSON.
 */
package app.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountManager account = (AccountManager) ServiceLocator.getInstance(app).getService(5);

    @Test
    public void theSignUpLimiterForgetsAttemptsOlderThanItsWindow()
    {
        // One millisecond past the window, so all three stored attempts are too old to count.
        long old = System.currentTimeMillis() - AccountManager.Limiter.WINDOW - 1;
        // Attempts are stored as comma-separated millisecond times under the key being checked.
        // Three stale ones must not block a new attempt.
        app.getSharedPreferences("signup_limiter", 0).edit().putString("0170333", old + "," + old + "," + old + ",").commit();
        assertTrue(account.limiter.isAllowed("0170333"));
    }

    @Test
    public void priceFormatterTexts()
    {
        assertEquals("2.99", PriceFormatter.format(app, 2.99));
        // Amounts are in MB: 2048 shows as 2 GB, 1536 as 1.5 GB, and 0 as unlimited.
        assertEquals("512 MB", PriceFormatter.formatAmount(app, 512L));
        assertEquals("2 GB", PriceFormatter.formatAmount(app, 2048L));
        assertEquals("1.5 GB", PriceFormatter.formatAmount(app, 1536L));
        assertEquals("Unlimited", PriceFormatter.formatAmount(app, 0L));
        // Durations are in seconds and round down to their largest unit, so 5 hours and 59 seconds
        // is still 5 hours. A short duration shows as at least 1 min, and a negative one as
        // expired.
        assertEquals("7 days", PriceFormatter.formatDuration(app, 604800L));
        assertEquals("5 hours", PriceFormatter.formatDuration(app, 5 * 3600L + 59));
        assertEquals("1 min", PriceFormatter.formatDuration(app, 10L));
        assertEquals("Expired", PriceFormatter.formatDuration(app, -1L));
        // The arguments are a name, a reference time, an end time in seconds and a renewal flag.
        // An end 86400 s later renews in 1 day, and 3600 s later without renewal it ends in 1
        // hour. An end of 0 gives the bare name, and an end before the reference gives "ended".
        assertEquals("Plan, renews in 1 day", PriceFormatter.formatPurchase(app, "Plan", 1000L, 1000L + 86400L, true));
        assertEquals("Plan, ends in 1 hour", PriceFormatter.formatPurchase(app, "Plan", 1000L, 1000L + 3600L, false));
        assertEquals("Plan", PriceFormatter.formatPurchase(app, "Plan", 1000L, 0L, true));
        assertEquals("Plan, ended", PriceFormatter.formatPurchase(app, "Plan", 1000L, 999L, false));
    }

    @Test
    public void purchaseCheckerRules() throws Exception
    {
        long now = System.currentTimeMillis() / 1000L;
        // Offer 1 allows one purchase and lists info id 12 of type 4. Offer 2 ended ten seconds
        // ago, and offer 3 has availability 2. Purchase 9 of offer 1 has status 3.
        account.store.update(new JSONObject("{\"offers\":["
                + "{\"id\":\"1\",\"max\":1,\"infos\":[{\"id\":12,\"type\":4}]},"
                + "{\"id\":\"2\",\"end\":" + (now - 10) + "},"
                + "{\"id\":\"3\",\"availability\":2}],"
                + "\"purchases\":[{\"id\":\"9\",\"offer\":\"1\",\"status\":3}]}"));
        Offer limited = account.store.getOffer("1");
        Purchase ended = account.store.getPurchases().get("9");
        Activity activity = Robolectric.setupActivity(Activity.class);

        // Passing -1 for both ids is allowed. Id 12 with type 4 matches the offer's info, while id
        // 13 does not, so that purchase is refused.
        assertTrue(PurchaseChecker.canBuy(limited, -1, -1));
        assertTrue(PurchaseChecker.canBuy(limited, 12, 4));
        assertFalse(PurchaseChecker.canBuy(limited, 13, -1));
        // An offer past its end time cannot be bought, and neither can offer 3 with its
        // availability of 2.
        assertFalse(PurchaseChecker.canBuy(account.store.getOffer("2"), -1, -1));
        assertFalse(PurchaseChecker.canBuy(account.store.getOffer("3"), -1, -1));
        // With only the status-3 purchase stored, offer 1 is still open, so an upsell is offered.
        assertTrue(PurchaseChecker.shouldOfferUpsell(activity, ended, limited));

        // An open purchase uses up the limit of 1: no more buying, no upsell.
        account.store.update(new JSONObject("{\"offers\":[{\"id\":\"1\",\"max\":1}],"
                + "\"purchases\":[{\"id\":\"9\",\"offer\":\"1\",\"status\":3},{\"id\":\"10\",\"offer\":\"1\",\"status\":2}]}"));
        limited = account.store.getOffer("1");
        assertFalse(PurchaseChecker.canBuy(limited, -1, -1));
        // needsConfirm is also false for this state.
        assertFalse(PurchaseChecker.needsConfirm(activity, ended, limited));
    }
}
