/*
 * Cancel button handler that changes nothing: it reports true to the callback, if there is one,
 * and then dismisses the dialog it was built with.
 */
package app.loader;

import android.view.View;

import app.loader.BasicServiceDialog.ResultCallback;

final class CancelClickListener implements View.OnClickListener {
    private BasicServiceDialog dialog;
    private final ResultCallback callback;
    
    CancelClickListener(BasicServiceDialog _dialog, ResultCallback _callback) {
        dialog = _dialog;
        callback = _callback;
    }
    
    @Override
    public final void onClick(View v) {
        if (callback != null)
            callback.onResult(true); 
        dialog.dismiss();
    }
}
