/*
 * Handles the block button. It marks the service blocked, passes its id to
 * NetworkUtils.blockService and refreshes that id in the manager's service rules. It then reports
 * false to the callback if one was given and dismisses the dialog.
 */
package app.loader;

import android.view.View;

import com.brirevio.dataeyesdk.VpnManager;

import app.loader.BasicServiceDialog.ResultCallback;

final class BlockAllListener implements View.OnClickListener {
    private BasicServiceDialog dialog;
    private final BasicService service;
    private final VpnManager manager;
    private final ResultCallback callback;
    
    BlockAllListener(BasicServiceDialog _dialog, BasicService _service, VpnManager _manager, ResultCallback _callback) {
        dialog = _dialog;
        service = _service;
        manager = _manager;
        callback = _callback;
    }
    
    @Override
    public final void onClick(View v) {
        service.block();
        NetworkUtils.blockService(service.getId());
        manager.serviceRules.update(service.getId());
        
        if (callback != null)
            callback.onResult(false);
        
        dialog.dismiss();
    }
}
