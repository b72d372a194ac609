/*
 * Runnable that closes the progress dialog through OfferDetailActivity.dismissProgress. It then
 * builds and shows a ConfirmDialog for the stored offer, name, price and logging flags, wired to
 * the activity's callback.
 */
package app.loader;

import android.app.AlertDialog;

final class ShowConfirmDialogRunnable implements Runnable
{
    private OfferDetailActivity activity = null;

    private final Offer offer;
    private final String displayName;
    private final String price;
    private final boolean logUpsell;
    private final boolean logConsent;
    private final boolean upgrade;

    ShowConfirmDialogRunnable(OfferDetailActivity act, Offer item,
                                     String name, String priceText,
                                     boolean upsell,
                                     boolean consent,
                                     boolean upgradeOffer)
    {
        activity = act;
        offer = item;
        displayName = name;
        price = priceText;
        logUpsell = upsell;
        logConsent = consent;
        upgrade = upgradeOffer;
    }

    @Override
    public final void run()
    {
        OfferDetailActivity.dismissProgress(activity);
        // The upgrade flag passes through only while activity.level is below 2. Example: level 1
        // with upgrade true gives true, and level 2 gives false.
        AlertDialog confirmDialog = new ConfirmDialog(activity, offer, displayName, price, logUpsell, logConsent,
                activity.level < 2 ? upgrade : false, activity.callback);
        // The dialog cannot be cancelled by touching outside it, and an exception from show is
        // swallowed.
        try
        {
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.show();
        }
        catch (Exception e)
        {
        }
    }
}
