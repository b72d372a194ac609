/*
 * Finishes the given DummyActivity when the dialog this listener is registered on is cancelled, so
 * the activity closes together with that dialog.
 */
package app.loader;

import android.content.DialogInterface;

import com.brirevio.dataeyesdk.DummyActivity;

public final class DialogCancelListener
  implements DialogInterface.OnCancelListener
{
  private DummyActivity activity;

  public DialogCancelListener(DummyActivity activity)
  {
    this.activity = activity;
  }

  public final void onCancel(DialogInterface dialog)
  {
    this.activity.finish();
  }
}
