package app.loader;

import android.app.Activity;
import android.view.View;

/**
 * Always dismisses the dialog. When closeActivityOnClick is set, it also finishes the host with -1
 * (RESULT_OK) or 0 (RESULT_CANCELED).
 */
public final class DialogButtonListener
  implements View.OnClickListener
{
  private BaseDialog dialog;
  private final boolean closeActivityOnClick;
  private final ParentActivity host;
  private final boolean resultOk;

  public DialogButtonListener(BaseDialog paramBaseDialog, boolean paramBoolean1, ParentActivity paramParentActivity, boolean paramBoolean2)
  {
    this.dialog = paramBaseDialog;
    this.closeActivityOnClick = paramBoolean1;
    this.host = paramParentActivity;
    this.resultOk = paramBoolean2;
  }

  public final void onClick(View paramView)
  {
    this.dialog.dismiss();
    if (this.closeActivityOnClick)
    {
      // host must also be an Activity, or this cast throws ClassCastException.
      Activity localActivity = (Activity)this.host;
      localActivity.setResult(this.resultOk ? -1 : 0);
      localActivity.finish();
    }
  }
}
