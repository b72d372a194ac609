/*
 * Reacts to the VPN-revoked broadcast by checking the purchase store. When the active-purchase
 * list is non-empty and at least one entry reports itself inactive, it relaunches the app's launch
 * activity with a message extra carrying the warning text. Any other action, or a null one, is
 * ignored.
 */
package com.brirevio.globe.de.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brirevio.globe.de.R;

import java.util.ArrayList;

import app.loader.AccountManager;
import app.loader.Purchase;
import app.loader.ServiceLocator;

public class VpnRevokeReceiver extends BroadcastReceiver {
    private final String logTag = "VpnRevokeReceiver";

    private final String actionVpnRevoked = "com.brirevio.dataeyesdk.action.VPN_REVOKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        if (action.equals(actionVpnRevoked)) {
            AccountManager purchaseMgr =
                (AccountManager) ServiceLocator.getInstance(null).getService(5);

            // Returns early on an empty list; otherwise one inactive entry is enough to show the
            // warning, and the scan stops there.
            ArrayList<Purchase> activePurchases = purchaseMgr.store.getActivePurchases();
            boolean bVPNServiceCancelled = false;
            if (activePurchases.isEmpty()) {
                return;
            } else {
                for (Purchase thisPurchase : activePurchases) {
                    if (!thisPurchase.isActive()) {
                        bVPNServiceCancelled = true;
                        break;
                    }
                }
            }

            if (!bVPNServiceCancelled) {
                return;
            }

            String errorMessage = context.getString(R.string.warn_exit_service_with_purchase);

            // The launch intent comes from the package manager, so the message goes to whichever
            // activity the app declares as its launcher. setFlags replaces that intent's existing
            // flags with only NEW_TASK, which is needed to start an activity from a receiver
            // context.
            Intent errorMessageIntent =
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            errorMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            errorMessageIntent.putExtra("notif.type", "n.msg");
            errorMessageIntent.putExtra("notif.value", errorMessage);

            context.startActivity(errorMessageIntent);
        }
    }
}
