/*
 * Handles taps on the accept control of the hidden QR offer screen by starting the QR scanner,
 * first passing the camera permission to CustomEventAdapter.if_.ˊ on Android 6.0 and later.
 */
package app.loader;

import android.Manifest;
import android.os.Build;
import android.view.View;

import com.google.ads.mediation.customevent.CustomEventAdapter;

final class CameraPermissionClickListener implements View.OnClickListener {
    private HiddenQrOfferActivity activity = null;

    CameraPermissionClickListener(final HiddenQrOfferActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(final View source) {
        boolean permissionRequested = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionTypes = new String[] {Manifest.permission.CAMERA};
            permissionRequested = CustomEventAdapter.if_.ˊ(this.activity, permissionTypes);
        }

        // Before Android 6.0 the flag stays false, so the scanner opens at once; it also opens
        // here when the call returned false.
        if (!permissionRequested) {
            HiddenQrOfferActivity.startScanner(this.activity);
        }
    }
}
