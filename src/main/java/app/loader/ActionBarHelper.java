/*
 * Sets a screen's action bar title and places a close button at the bar's end, wired to the
 * listener the screen passes.
 */
package app.loader;

import android.app.ActionBar;
import android.view.View;
import android.widget.Button;

import com.brirevio.globe.de.R;

/**
 * Puts a title and a close button into a screen's action bar.
 */
public final class ActionBarHelper {

    public static void setup(ActionBar actionBar, int titleId, View.OnClickListener closeListener) {
        actionBar.setTitle(titleId);
        // Built with the bar's themed context so that the button takes the bar's styling.
        Button close = new Button(actionBar.getThemedContext());
        close.setText(R.string.close);
        close.setOnClickListener(closeListener);
        actionBar.setCustomView(close, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, android.view.Gravity.END));
        // Without this flag the custom view set above is not displayed.
        actionBar.setDisplayShowCustomEnabled(true);
    }
}
