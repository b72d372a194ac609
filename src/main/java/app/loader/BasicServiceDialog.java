/*
 * Builds a two-button confirmation dialog for one service, in a block or an unblock layout
 * depending on the block flag. The constructor inflates one layout and fills its title,
 * description and suggestion from format strings that carry the service name. It then attaches one
 * listener object per button. Those listeners do the actual blocking, unblocking or cancelling,
 * report to the optional ResultCallback and dismiss the dialog.
 */
package app.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirevio.dataeyesdk.VpnManager;
import com.brirevio.globe.de.R;

public final class BasicServiceDialog extends AlertDialog {
    protected BasicServiceDialog(Activity activity, BasicService service, boolean block, final ResultCallback callback) {
        super(activity);
        
        this.dialogView = View.inflate(activity, R.layout.control_basic_service_dialog, null);
        
        ImageView ivIcon = (ImageView) this.dialogView.findViewById(R.id.ivIcon);
        TextView tvTitle = (TextView) this.dialogView.findViewById(R.id.tvTitle);
        TextView tvDesc = (TextView) this.dialogView.findViewById(R.id.tvDesc);
        TextView tvSuggestion = (TextView) this.dialogView.findViewById(R.id.tvSuggestion);
        
        View vLayoutList = this.dialogView.findViewById(R.id.lyBasicServiceList);

        TextView tvCancel = (TextView) this.dialogView.findViewById(R.id.tvCancel);
        TextView tvOK = (TextView) this.dialogView.findViewById(R.id.tvOK);
        
        String serviceName = service.getName();
        
        // Looked up once before the branch, so the block and unblock-one listeners get this
        // manager for refreshing service rules without a lookup of their own.
        VpnManager vpn = (VpnManager) ServiceLocator.getInstance(activity).getService(3);
        
        if (block) {
            ivIcon.setImageResource(R.drawable.orange_warning);
            tvTitle.setText(String.format(activity.getString(R.string.control_basic_service_title_block), serviceName));
            // Html.fromHtml lets the description and suggestion strings carry markup after the
            // service name is substituted.
            tvDesc.setText(Html.fromHtml(String.format(activity.getString(R.string.control_basic_service_desc_block), serviceName)));
            tvSuggestion.setText(Html.fromHtml(String.format(activity.getString(R.string.control_basic_service_suggestion_block), serviceName)));
            // The service list is hidden only in block mode; the unblock branch leaves it as the
            // layout defines it, and leaves the icon as the layout defines it too.
            vLayoutList.setVisibility(View.GONE);

            tvCancel.setText(R.string.action_cancel);            
            tvCancel.setOnClickListener(new CancelClickListener(this, callback));

            tvOK.setText(String.format(activity.getString(R.string.action_block), serviceName));
            tvOK.setOnClickListener(new BlockAllListener(this, service, vpn, callback));
        } else {
            tvTitle.setText(String.format(activity.getString(R.string.control_basic_service_title_unblock), serviceName));
            tvDesc.setText(Html.fromHtml(String.format(activity.getString(R.string.control_basic_service_desc_unblock), serviceName)));
            tvSuggestion.setText(Html.fromHtml(activity.getString(R.string.control_basic_service_suggestion_unblock)));

            // In unblock mode the left button is not a cancel: it unblocks just this service and
            // shows the name in upper case, while the right button unblocks all.
            tvCancel.setText(String.format(activity.getString(R.string.control_basic_service_action_unblock_one), serviceName.toUpperCase()));
            tvCancel.setOnClickListener(new UnblockOneListener(this, service, vpn, callback));

            tvOK.setText(String.format(activity.getString(R.string.control_basic_service_action_unblock_all), serviceName));
            tvOK.setOnClickListener(new UnblockAllListener(this, activity, callback));
        }
        
        setView(this.dialogView);
    }

    private View dialogView = null;
    
    /**
     * Receives true when the user cancels, and false after a block or unblock-one action; callers
     * may pass null.
     */
    public interface ResultCallback {
        void onResult(boolean isFinish);
    }
    
}
