/*
 * Click handler that only dismisses the UpsellSmsConfirmDialog it was built with.
 */
package app.loader;

import android.view.View;

final class DismissClickListener3 implements View.OnClickListener
{
	private UpsellSmsConfirmDialog dialog = null;

	DismissClickListener3(UpsellSmsConfirmDialog dlg)
	{
		dialog = dlg;
	}

	@Override
	public final void onClick(View v)
	{
		dialog.dismiss();
	}
}
