/*
 * Dialog that asks the user to confirm an upsell offer and later shows the sending result in the
 * same view. The constructor inflates the layout, tracks event 5, loads the offer icon and fills
 * the message with the offer name and formatted price. It wires cancel to dismiss the dialog and
 * OK to UpsellConfirmListener. showSentResult then hides the confirm part and shows the sent part.
 */
package app.loader;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirevio.globe.de.R;

public final class UpsellSmsConfirmDialog extends AlertDialog
{
	View contentView = null;

	protected UpsellSmsConfirmDialog(OfferDetailActivity act, Offer offer)
	{
		super(act);
		contentView = View.inflate(act, R.layout.upsell_sms_confirm_dialog, null);

		TextView txtOK = (TextView) contentView.findViewById(R.id.txtOK);
		TextView txtMsg = (TextView) contentView.findViewById(R.id.txtConfirmDesc);
		TextView txtCancel = (TextView) contentView.findViewById(R.id.txtCancel);
		ImageView imgIcon = (ImageView) contentView.findViewById(R.id.icon);

		ServiceLocator.getInstance(null).track(5);

		ImageLoader.load(getContext(), imgIcon, offer.getImageUrl(), offer.getIconName(), offer.getType(), false);

		// The string resource is filled with two arguments, the name first and the price second.
		String text = String.format(act.getString(R.string.upsell_offer_confirm_msg), offer.getName(),
				PriceFormatter.format(getContext(), offer.getPrice()));
		txtMsg.setText(text);

		txtCancel.setOnClickListener(new DismissClickListener3(this));
		txtOK.setOnClickListener(new UpsellConfirmListener(this, offer, act));

		setView(contentView);
	}

	// replaces the confirmation part with the result of sending the SMS
	static void showSentResult(UpsellSmsConfirmDialog dialog, OfferDetailActivity act, boolean success)
	{
		dialog.contentView.findViewById(R.id.lyConfirm).setVisibility(View.GONE);
		View lySent = dialog.contentView.findViewById(R.id.lySent);
		TextView txtTitle = (TextView) lySent.findViewById(R.id.txtSentResultTitle);
		TextView txtDesc = (TextView) lySent.findViewById(R.id.txtSentResultDesc);
		// On failure the image becomes the warning drawable and the failure texts are set; on
		// success the layout's own image and texts stay.
		if (!success)
		{
			((ImageView) lySent.findViewById(R.id.imgSentResult)).setImageResource(R.drawable.orange_warning);
			txtTitle.setText(R.string.upsell_offer_sent_failure_title);
			txtDesc.setText(R.string.upsell_offer_sent_failure_msg);
		}
		else
		{
			// Success resets the DataState fields: last update -1, not updated, not updating, and
			// a refresh needed.
			DataState.lastUpdateTime = -1L;
			DataState.updated = false;
			DataState.updating = false;
			DataState.needsRefresh = true;
		}
		lySent.setVisibility(View.VISIBLE);
		TextView txtSent = (TextView) dialog.contentView.findViewById(R.id.txtSent);
		txtSent.setVisibility(View.VISIBLE);
		// The close text gets the success flag so that its listener can act on the result.
		txtSent.setOnClickListener(new SentResultClickListener(dialog, success, act));
	}
}
