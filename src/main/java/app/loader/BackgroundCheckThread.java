/*
 * Runs off the main thread: it asks OfferDetailActivity.checkOffer whether the offer passes, and
 * only when it does, it calls runOffer with the same activity and offer.
 */
package app.loader;

final class BackgroundCheckThread extends Thread
{
    private final Offer offer;
    private OfferDetailActivity owner = null;

    BackgroundCheckThread(OfferDetailActivity activity, Offer item)
    {
        owner = activity;
        offer = item;
    }

    @Override
    public final void run()
    {
        if (!OfferDetailActivity.checkOffer(owner, offer))
            return;

        OfferDetailActivity.runOffer(owner, offer);
    }
}
