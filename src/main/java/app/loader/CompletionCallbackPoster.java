package app.loader;

import android.os.Handler;

import com.brirevio.dataeyesdk.DataEyeAPI;

/**
 * Relays a completion result to the given handler.
 */
final class CompletionCallbackPoster implements DataEyeAPI.CompletionCallback
{
    ConnectionController owner;
    private final Handler handler;

    CompletionCallbackPoster(ConnectionController paramConnectionController, Handler paramHandler)
    {
      this.owner = paramConnectionController;
      this.handler = paramHandler;
    }
    
    public final void onComplete(int paramInt, String paramString)
    {
      // The view is never touched on the caller's thread. CountUpdater does that on the handler's
      // thread.
      this.handler.post(new CountUpdater(this, paramInt, paramString));
    }
}
