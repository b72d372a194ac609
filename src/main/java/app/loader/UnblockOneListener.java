/*
 * Handles unblocking a single service. It clears the service's blocked state, refreshes that id in
 * the manager's service rules, reports false to any callback and dismisses the dialog. Unlike the
 * block path, it makes no NetworkUtils call.
 */
package app.loader;

import android.view.View;

import com.brirevio.dataeyesdk.VpnManager;

import app.loader.BasicServiceDialog.ResultCallback;

final class UnblockOneListener implements View.OnClickListener {
    private BasicServiceDialog dialog;
    private final BasicService service;
    private final VpnManager manager;
    private final ResultCallback callback;
    
    UnblockOneListener(BasicServiceDialog _dialog, BasicService _service, VpnManager _manager, ResultCallback _callback) {
        dialog = _dialog;
        service = _service;
        manager = _manager;
        callback = _callback;
    }
    
    @Override
    public final void onClick(View v) {
        service.unblock();
        manager.serviceRules.update(service.getId());
        
        if (callback != null)
            callback.onResult(false);
        
        dialog.dismiss();
    }
}
