/*
 * When the dialog it is attached to is cancelled, finishes the given activity so the activity does
 * not stay open without its dialog.
 */
package app.loader;

import android.content.DialogInterface;

import com.brirevio.dataeyesdk.DummyActivity;

public final class DummyCancelListener implements DialogInterface.OnCancelListener {
    public DummyCancelListener(DummyActivity _activity) {
        activity = _activity;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
    
    private DummyActivity activity;
}
