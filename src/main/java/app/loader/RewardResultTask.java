/*
 * Turns a reward request's result code and response body into a message and a success flag. It
 * hands both to the host activity's showResult and clears its loading flag. Only code 1 leads to
 * tracking and to examining the body; any other code gives the generic failure text.
 */
package app.loader;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

import org.json.JSONObject;

final class RewardResultTask implements Runnable {
    private RewardActivity request;
    private final int resultCode;
    private final String responseBody;

    RewardResultTask(RewardActivity _request, int _resultCode, String _responseBody) {
        request = _request;
        resultCode = _resultCode;
        responseBody = _responseBody;
    }

    @Override
    public final void run() {
        String message = null;
        boolean success = false;
        
        if (resultCode == 1) {
            Analytics.track(Analytics.CATEGORY_REWARD, Analytics.ACTION_RESULT, VpnManager.getAnalyticsLabel(request.screen.hostActivity.getApplicationContext()));

        	if (responseBody != null && !responseBody.isEmpty()) {
        		try {
        			JSONObject jsonBody = new JSONObject(responseBody);
        			// The keys are checked in this order and the first one present wins, so a body
        			// with both ds and bc gives the duplicate message. For example, {"rcn":50}
        			// formats 50 into the success message.
        			if (jsonBody.has("rcn")) {
        				long rewardCoins = jsonBody.getLong("rcn");
        				message = String.format(request.screen.hostActivity.getString(R.string.reward_egg_section_redeem_success_message), rewardCoins);
        				success = true;
        			} else if (jsonBody.has("ds")) {
        				message = request.screen.hostActivity.getString(R.string.reward_egg_section_redeem_err_dup_submission);
        			} else if (jsonBody.has("bc")) {
        				message = request.screen.hostActivity.getString(R.string.reward_egg_section_redeem_err_invalid_code);
        			} else if (jsonBody.has("eh")) {
        				// eh and eg both put their error code into the failure text.
        				int errorCode = jsonBody.getInt("eh");
        				message = String.format(request.screen.hostActivity.getString(R.string.reward_egg_status_fail_message_code), errorCode);
        			} else if (jsonBody.has("eg")) {
        				int errorCode = jsonBody.getInt("eg");
        				message = String.format(request.screen.hostActivity.getString(R.string.reward_egg_status_fail_message_code), errorCode);
        			} else {
        				message = request.screen.hostActivity.getString(R.string.reward_egg_status_fail_message_generic);
        				success = true;
        			}
        		}
        		catch (Exception e) {
        			// A body that is not valid JSON, or whose matched key does not hold a number,
        			// ends up here with the generic failure text.
        			message = request.screen.hostActivity.getString(R.string.reward_egg_status_fail_message_generic);
        		}
        	} else {
        		// A null or empty body on code 1 shows the no-reward message and counts as
        		// success.
        		message = request.screen.hostActivity.getString(R.string.reward_egg_section_spin_no_reward);
        		success = true;
        	}
        } else {
        	message = request.screen.hostActivity.getString(R.string.reward_egg_status_fail_message_generic);
        }
        
        request.screen.hostActivity.showResult(message, success, success);
        // loading is cleared only after showResult has run.
        request.screen.hostActivity.loading = false;        
    }
}
