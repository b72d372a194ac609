/*
 * A success callback for the instance-id task. It passes each result, together with the
 * PushManager given at construction, to MessagingService.storeToken.
 */
package o;

import com.brirevio.contextualplatform.sdk.push.MessagingService;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

/** Stores a fetched FCM token through the PushManager it was built with. */
public final class TokenSuccessListener implements OnSuccessListener<InstanceIdResult>
{
    /**
     * Fixed at construction, so every result is stored through this same manager.
     */
    private final PushManager pushManager;

    public TokenSuccessListener(final PushManager pushManager)
    {
        this.pushManager = pushManager;
    }

    @Override
    public void onSuccess(final InstanceIdResult result)
    {
        MessagingService.storeToken(pushManager, result);
    }
}
