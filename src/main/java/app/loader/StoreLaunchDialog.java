/*
 * Builds the message from the kind of target and the connection state. Continue starts the given
 * intent; cancel only closes.
 */
package app.loader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.brirevio.globe.de.R;

/**
 * Asks before starting an app or a store link while the app or the store may not get through:
 * the given intent starts only on confirm.
 */
final class StoreLaunchDialog extends AlertDialog {

    StoreLaunchDialog(final Activity activity, final OfferInfo info, boolean store, boolean app, boolean connected,
                      final Intent intent) {
        super(activity);
        // The app flag picks the app message, otherwise the store message; both fill in the offer
        // title.
        String message = activity.getString(app ? R.string.store_launch_app : R.string.store_launch_store, info.title);
        // When not connected, a second paragraph is added after a blank line.
        if (!connected) message += "\n\n" + activity.getString(R.string.store_launch_not_connected);
        setMessage(message);
        setButton(BUTTON_POSITIVE, activity.getString(R.string.store_launch_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The intent is started only here; cancel and back start nothing.
                activity.startActivity(intent);
            }
        });
        // A null listener, so the button only dismisses.
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    /** Whether the store app is installed. */
    static boolean isStoreAvailable(Activity activity) {
        // Checks the store by its package name through AppLauncher.
        return AppLauncher.isPackageInstalled(activity, "com.android.vending");
    }
}
