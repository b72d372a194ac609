/*
 * Finishes the host activity when the view it is attached to is clicked.
 */
package app.loader;

import android.view.View;

final class FinishClickListener implements View.OnClickListener
{
    private HostActivity activity;

    FinishClickListener(HostActivity hostActivity)
    {
        activity = hostActivity;
    }

    public final void onClick(View view)
    {
        activity.finish();
    }
}
