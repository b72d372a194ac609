/*
 * Click handler that stores "noshow" as true in the given preferences and then finishes the
 * UnblockDialogActivity.
 */
package app.loader;

import android.content.SharedPreferences;
import android.view.View;

import com.brirevio.globe.de.UnblockDialogActivity;

public final class NoShowClickListener implements View.OnClickListener
{
	private UnblockDialogActivity activity = null;
	private final SharedPreferences preferences;

	public NoShowClickListener(UnblockDialogActivity act, SharedPreferences prefs)
	{
		activity = act;
		preferences = prefs;
	}

	@Override
	public final void onClick(View v)
	{
		final SharedPreferences.Editor editor = this.preferences.edit();
		editor.putBoolean("noshow", true);
		// commit writes synchronously, so the flag is already saved when the activity finishes.
		editor.commit();

		activity.finish();
	}
}
