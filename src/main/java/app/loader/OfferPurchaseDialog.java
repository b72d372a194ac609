/*
 * Builds a purchase confirmation from the offer_purchase_dialog layout, naming the offer, or both
 * offers on separate lines, with its formatted price. A nonzero bearer id adds a bearer notice. If
 * that id differs from the session's data-GB value, the notice replaces the price text and the
 * confirm button is hidden, leaving only cancel. The confirm listener receives the offer, the
 * OfferRef and the subscribe checkbox.
 */
package app.loader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brirevio.globe.de.R;

public final class OfferPurchaseDialog extends AlertDialog
{
	public static final class OfferRef 
	{
        SettingsActivity activity;		

		OfferRef(SettingsActivity activity) 
		{
			this.activity = activity;
		}
	}
	
	protected OfferPurchaseDialog(SettingsActivity activity, Offer offer, Offer offer2, OfferRef offerRef) 
	{
		super(activity);

		// The field initializer to null runs before this constructor body, so the value assigned
		// here is the one kept.
		this.prefs = ((AccountManager) ServiceLocator.getInstance(null).getService(5)).dispatcher;
		View view = View.inflate(activity, R.layout.offer_purchase_dialog, null);
		TextView textDetails = (TextView) view.findViewById(R.id.txtConfirmDesc);
		String offerName = offer.getName();
		if (offer2 != null)
			offerName = offerName + "\n" + offer2.getName();
		String message = String.format(activity.getString(R.string.purchase_confirm_message_not_free_offer), offerName, PriceFormatter.format(activity, offer.getPrice()));
		boolean gbCondition = false;
		
		if (0 != offer.getBearerId())
		{
		    // Example: a bearer id of 4 fills the notice with "4G".
		    String bearerMessage = String.format(activity.getString(R.string.offer_not_bearer_toast), offer.getBearerId() +  "G");
		    
		    if (offer.getBearerId() != this.prefs.session.getDataGb())
		    {
		        message = bearerMessage;
		        gbCondition = true;
		    }
		    else 
		        message += "\n\n" + bearerMessage;
		}
		
		textDetails.setText(message);
		CancelClickListener3 cancelListener = new CancelClickListener3(this, offer);		
		((TextView) view.findViewById(R.id.txtCancel)).setOnClickListener(cancelListener);		
		CheckBox subscribe = (CheckBox) view.findViewById(R.id.subscribe);
		TextView confirmView = (TextView) view.findViewById(R.id.txtOK);
		
		if (gbCondition)
            confirmView.setVisibility(View.GONE);		    
		else confirmView.setOnClickListener(new ConfirmClickListener(this, offer, offerRef, subscribe));		
		this.setView(view);
	}
	  
	private Dispatcher prefs = null;
}
