/*
 * Supplies rows for an offer list in HiddenQrOfferActivity: each row shows an offer's icon, name,
 * durations and a price or activate button, and tapping the button or row opens that offer's
 * detail screen through OfferClickListener2. The offers list is read as it stands on every call,
 * with null treated as empty.
 */
package app.loader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirevio.globe.de.R;

import java.util.ArrayList;

public final class OfferListAdapter2 extends BaseAdapter {

	/**
	 * Null means no rows; getCount and getItem both check for it.
	 */
	ArrayList<Offer> offers = null;
	private LayoutInflater inflater = null;
	private HiddenQrOfferActivity context = null;
	private AccountManager account = null;

	public OfferListAdapter2(HiddenQrOfferActivity context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.account = (AccountManager) ServiceLocator.getInstance(null).getService(5);
	}

	@Override
	public int getCount() {
		if (offers == null) {
			return 0;
		}
		return offers.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end yield null, which getView turns into a row with no offer bound.
		if (offers == null || position >= offers.size()) {
			return null;
		}
		return offers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not offer ids.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			// A recycled convertView is reused as is; only a fresh row is inflated.
			view = inflater.inflate(R.layout.offer_item, null);
		}

		TextView name = (TextView) view.findViewById(R.id.itemName);
		TextView detail = (TextView) view.findViewById(R.id.itemDetail);
		TextView notice = (TextView) view.findViewById(R.id.itemNotice);
		Button price = (Button) view.findViewById(R.id.itemPrice);
		ImageView icon = (ImageView) view.findViewById(R.id.itemIcon);
		// Hidden on every bind, since a recycled view keeps whatever visibility it had before.
		notice.setVisibility(View.GONE);
		Offer offer = (Offer) getItem(position);

		if (offer == null) {
			// With no offer, the row keeps whatever texts a recycled view last held.
			return view;
		}

		ImageLoader.load(context, icon,
				offer.getImageUrl(),
				offer.getIconName(),
				offer.getType(), false);

		String subscriptionDuration = PriceFormatter.format(context, offer.getSubscriptionDuration());
		String offerDuration = PriceFormatter.format(context, offer.getDuration());
		// Reads as subscription duration, a slash, then offer duration, each formatted by
		// PriceFormatter.
		detail.setText(subscriptionDuration + " / " + offerDuration);
		name.setText(offer.getName());
		// Free offers get a green activate label; others show the formatted price on a blue
		// button.
		if (offer.isFree()) {
			price.setText(R.string.offer_activate);
			price.setBackgroundResource(R.drawable.button_green_rounded);
			price.setTextAppearance(context, R.style.GreenButtonRounded);
		} else {
			price.setText(PriceFormatter.format(context, offer.getPrice()));
			price.setBackgroundResource(R.drawable.button_blue_rounded);
			price.setTextAppearance(context, R.style.BlueButtonRounded);
		}

        // One listener serves both the price button and the whole row, so either tap opens the
        // same offer.
        OfferClickListener2 clickListener = new OfferClickListener2(this, offer);
		price.setOnClickListener(clickListener);
		view.setOnClickListener(clickListener);

		return view;
	}
}
