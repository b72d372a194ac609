/*
 * Runnable that shows an untitled progress dialog with the purchase progress text and stores it in
 * activity.progressDialog; a failure to show it is ignored.
 */
package app.loader;

import android.app.ProgressDialog;

import com.brirevio.globe.de.R;

final class ShowProgressRunnable2 implements Runnable
{
    private OfferDetailActivity activity = null;

    ShowProgressRunnable2(OfferDetailActivity act)
    {
        activity = act;
    }

    @Override
    public final void run()
    {
        try
        {
            activity.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.purchase_progress_text));
        }
        catch (Exception e)
        {
        }
    }
}
