/*
 * Takes each DataEyeAPI completion result and posts it as a CountUpdater to the given Handler, so
 * the owner's count view is updated on that Handler's thread.
 */
package app.loader;

import android.os.Handler;

import com.brirevio.dataeyesdk.DataEyeAPI;

final class CompletionCallbackPoster implements DataEyeAPI.CompletionCallback
{
    ConnectionController owner;
    private final Handler handler;

    CompletionCallbackPoster(ConnectionController owner, Handler handler)
    {
      this.owner = owner;
      this.handler = handler;
    }
    
    public final void onComplete(int code, String message)
    {
      this.handler.post(new CountUpdater(this, code, message));
    }
}
