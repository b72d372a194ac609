/*
 * Click handler for a BaseDialog button. It always dismisses the dialog; when closeActivityOnClick
 * is set, it also sets RESULT_OK or RESULT_CANCELED on the host, according to resultOk, and
 * finishes it.
 */
package app.loader;

import android.app.Activity;
import android.view.View;

public final class DialogButtonListener
  implements View.OnClickListener
{
  private BaseDialog dialog;
  private final boolean closeActivityOnClick;
  private final ParentActivity host;
  private final boolean resultOk;

  public DialogButtonListener(BaseDialog dialog, boolean closeActivityOnClick, ParentActivity host, boolean resultOk)
  {
    this.dialog = dialog;
    this.closeActivityOnClick = closeActivityOnClick;
    this.host = host;
    this.resultOk = resultOk;
  }

  public final void onClick(View v)
  {
    this.dialog.dismiss();
    if (this.closeActivityOnClick)
    {
      // The cast throws ClassCastException if the host is not an Activity.
      Activity activity = (Activity)this.host;
      activity.setResult(this.resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
      activity.finish();
    }
  }
}
