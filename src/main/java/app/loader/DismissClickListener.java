/*
 * View click handler that only dismisses the BaseDialog passed to its constructor and leaves the
 * hosting activity open.
 */
package app.loader;

import android.view.View;

public final class DismissClickListener
  implements View.OnClickListener
{
  private BaseDialog dialog;

  public DismissClickListener(BaseDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void onClick(View v)
  {
    this.dialog.dismiss();
  }
}
