/*
 * A stateless failure callback shared as one instance. It hands the exception of a failed token
 * task to MessagingService.logTokenError.
 */
package o;

import com.brirevio.contextualplatform.sdk.push.MessagingService;
import com.google.android.gms.tasks.OnFailureListener;

/** Logs a failed FCM token fetch. */
public final class TokenFailureListener implements OnFailureListener
{
    public static final TokenFailureListener INSTANCE = new TokenFailureListener();

    @Override
    public void onFailure(final Exception e)
    {
        MessagingService.logTokenError(e);
    }
}
