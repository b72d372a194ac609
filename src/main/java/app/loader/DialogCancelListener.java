package app.loader;

import android.content.DialogInterface;

import com.brirevio.dataeyesdk.DummyActivity;

/**
 * Finishes the host activity whenever the dialog is cancelled, e.g. by back.
 */
public final class DialogCancelListener
  implements DialogInterface.OnCancelListener
{
  private DummyActivity activity;

  public DialogCancelListener(DummyActivity paramDummyActivity)
  {
    this.activity = paramDummyActivity;
  }

  public final void onCancel(DialogInterface paramDialogInterface)
  {
    this.activity.finish();
  }
}
