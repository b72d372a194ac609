package app.loader;

import android.content.Intent;
import android.view.View;

final class UsageAccessClickListener implements View.OnClickListener
{
    private BaseDialog dialog;
    
    UsageAccessClickListener(BaseDialog paramBaseDialog)
    {
      this.dialog = paramBaseDialog;
    }
    
    /**
     * Opens the system Usage Access settings screen in a new task, then closes the dialog.
     */
    public final void onClick(View paramView)
    {
      try
      {
        Intent localIntent = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
        localIntent.setFlags(268468224);
        paramView.getContext().startActivity(localIntent);
        // These two callbacks are skipped when startActivity throws.
        BaseDialog.onUsageAccessOpened(this.dialog);
        BaseDialog.recordUsageAccess(this.dialog, paramView.getContext());
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      // The dialog is dismissed on every path, even if the settings screen could not be opened.
      this.dialog.dismiss();
    }
}
