/*
 * Finishes the help activity when the close control in its action bar is tapped.
 */
package app.loader;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
	private HelpActivity activity;
    
	CloseClickListener(HelpActivity _activity) {
		activity = _activity;
    }
    
    @Override
    public final void onClick(View v) {
		activity.finish();
    }
}
