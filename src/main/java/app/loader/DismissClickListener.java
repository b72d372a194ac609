package app.loader;

import android.view.View;

/**
 * Dismisses the dialog on any click and leaves the activity open.
 */
public final class DismissClickListener
  implements View.OnClickListener
{
  private BaseDialog dialog;

  public DismissClickListener(BaseDialog paramBaseDialog)
  {
    this.dialog = paramBaseDialog;
  }

  public final void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}
