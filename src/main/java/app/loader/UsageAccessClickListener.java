/*
 * Opens the system usage-access settings in a new, cleared task, then calls BaseDialog's opened
 * and record hooks for this dialog. If the launch or either hook throws, the stack trace is
 * printed and the later steps are skipped. The dialog is dismissed either way.
 */
package app.loader;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

final class UsageAccessClickListener implements View.OnClickListener
{
    private BaseDialog dialog;
    
    UsageAccessClickListener(BaseDialog dialog)
    {
      this.dialog = dialog;
    }
    
    public final void onClick(View view)
    {
      try
      {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        view.getContext().startActivity(intent);
        BaseDialog.onUsageAccessOpened(this.dialog);
        BaseDialog.recordUsageAccess(this.dialog, view.getContext());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      this.dialog.dismiss();
    }
}
