/*
 * Builds an untitled dialog that reports a reward outcome: an HTML message with linkified text and
 * a close button handled by LinkDialogListener. The status image and title are set only on
 * success; a failure leaves them as the layout defines them.
 */
package app.loader;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirevio.globe.de.R;

public final class RewardResultDialog extends Dialog {

	@SuppressLint("NewApi")
	public RewardResultDialog(RewardEggActivity activity, String message, String rewardCategory, boolean success) {
		super(activity);

		View view = View.inflate(activity, R.layout.random_reward_result_dialog, null);

		TextView statusTitle = (TextView) view.findViewById(R.id.status_title);
		
		if (success) {
			ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
			// The image follows the category string. Four codes map to their own pictures and four
			// more share the plan picture. Any other value, and null, fall back to the check mark.
			if (rewardCategory != null) {
				if (rewardCategory.equals("rcn"))
					statusImage.setImageResource(R.drawable.luck_win_coin);
				else if (rewardCategory.equals("rdp"))
					statusImage.setImageResource(R.drawable.luck_win_offer);
				else if (rewardCategory.equals("rcp"))
					statusImage.setImageResource(R.drawable.luck_win_voucher);
				else if (rewardCategory.equals("rgp"))
					statusImage.setImageResource(R.drawable.luck_win_prize);
				else if (rewardCategory.equals("rs") || rewardCategory.equals("rp") || rewardCategory.equals("rsp") || rewardCategory.equals("rvp"))
					statusImage.setImageResource(R.drawable.luck_win_plan);
				else
					statusImage.setImageResource(R.drawable.green_check_mark);
	    	} else { 
	    		statusImage.setImageResource(R.drawable.green_check_mark);
	    	}
			statusTitle.setText(R.string.reward_egg_status_success_title);			
		}

		TextView genericMessage = (TextView) view.findViewById(R.id.genericMessage);
		genericMessage.setText(Html.fromHtml(message));
		// Linkify.ALL makes web, email and phone text in the message clickable.
		Linkify.addLinks(genericMessage, Linkify.ALL);

		TextView cancelButton = (TextView) view.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new LinkDialogListener(this, false, activity, success));

		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(view);
	}

}
